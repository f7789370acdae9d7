/*
 * Exercises ContactDetailActivity and its ContactDetailFragment under Robolectric, on contacts
 * written directly into the contacts provider. setUp creates two groups of one account; addContact
 * writes a contact with a data row of each kind into the first; open() builds the activity from
 * the intent a list tap starts and blocks until the fragment reports its data loaded. The row
 * helpers measure and lay out the RecyclerView at a fixed size so every row exists as a child,
 * then read or click children by index, which is why the index constants must follow the screen's
 * row order. Changes made through the screen's dialogs and menus are checked in the provider with
 * stored() and contactColumn(), and waitFor polls where a write or reload finishes off the main
 * thread.
 */
package jp.com.quavetia.contactsxpro;

import static jp.com.quavetia.contactsxpro.TestProviders.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.view.CollapsingToolbarLayout;

/**
 * A contact's detail screen, opened as the lists open it (ContactDetailActivity with the
 * contact's "URI"), on contacts held by the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

	private static final String ACCOUNT = "taro@gmail.com";
	private static final String ACCOUNT_TYPE = "com.google";
	/** The rows of the contact that addContact stores, in the order the screen lists them. */
	private static final int PHONE = 0, MAIL = 1, IM = 2, ADDRESS = 3, EVENT = 4, MEMO = 5, WEB = 6, GROUPS = 8, SOUND = 9;

	/**
	 * Robolectric gives each test a new application, so the resolver below reaches only what this
	 * test wrote.
	 */
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Both are set by open() and refer to the screen most recently opened.
	 */
	private ContactDetailActivity activity;
	private ContactDetailFragment fragment;
	/**
	 * Row ids of the groups setUp creates. Friends is inserted first, and addContact puts the
	 * contact only in Friends.
	 */
	private long friends;
	private long family;

	@Before
	public void setUp() throws Exception {
		TestProviders.registerFresh();
		// AsyncTasks run on the calling thread, so their work is done when the triggering call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		friends = group("Friends");
		family = group("Family");
	}

	/** FileProvider keeps each test's files folder in a static cache: the next test must not find this one's. */
	@After
	public void tearDown() throws Exception {
		// The field is private, so setAccessible must come before get(null); the null selects the
		// static value.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
		// callbacks posted from worker threads can run and change the condition.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a condition that never turns true
		// fails with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	private long group(String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, ACCOUNT);
		values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
		// The group is created visible, in the same account as the contact.
		values.put(Groups.GROUP_VISIBLE, 1);
		return Long.parseLong(resolver.insert(Groups.CONTENT_URI, values).getLastPathSegment());
	}

	/** A contact of the account in the group Friends, with a row of each kind; its contact URI. */
	private String addContact() throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The raw contact is operation 0; every row() below refers back to it.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, ACCOUNT)
				.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE).build());
		row(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Taro", StructuredName.FAMILY_NAME, "Yamada");
		row(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0312345678", Phone.TYPE, Phone.TYPE_MOBILE);
		row(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "taro@example.com", Email.TYPE, Email.TYPE_HOME);
		row(ops, Im.CONTENT_ITEM_TYPE, Im.DATA, "taro.im", Im.PROTOCOL, Im.PROTOCOL_SKYPE);
		row(ops, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, "Chiyoda", StructuredPostal.STREET, "1-1",
				StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		row(ops, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "2000-01-01", Event.TYPE, Event.TYPE_BIRTHDAY);
		row(ops, Note.CONTENT_ITEM_TYPE, Note.NOTE, "a memo");
		row(ops, Website.CONTENT_ITEM_TYPE, Website.URL, "http://example.com", Website.TYPE, Website.TYPE_HOMEPAGE);
		row(ops, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.DEPARTMENT, "Sales",
				Organization.TITLE, "Chief", Organization.TYPE, Organization.TYPE_WORK);
		row(ops, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Taro-chan");
		row(ops, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, friends);
		// Result 0 is the raw contact's insert, and its id is the last segment of the returned
		// URI.
		long id = Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
		// Uses the raw contact's id as the contact id of the lookup URI, with the lookup key "0r"
		// followed by that id.
		return Contacts.getLookupUri(id, "0r" + id).toString();
	}

	/**
	 * values alternates column names and values, so it must have even length; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last pair.
	 */
	private static void row(ArrayList<ContentProviderOperation> ops, String mimeType, Object... values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
		for (int i = 0; i < values.length; i += 2) {
			builder.withValue((String) values[i], values[i + 1]);
		}
		ops.add(builder.build());
	}

	/** Opens the detail screen with the intent a list's tap starts, and waits until it has loaded. */
	private void open(Intent intent) throws InterruptedException {
		// Fails early if the list's tap started some other screen.
		assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
		// The activity puts the fragment in android.R.id.content.
		fragment = (ContactDetailFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		// Rows read before the load finishes would be empty or stale.
		waitFor(() -> fragment.dataLoaded);
	}

	private void open(String uri) throws InterruptedException {
		open(new Intent(app, ContactDetailActivity.class).putExtra("URI", uri));
	}

	/** The list's rows, laid out. */
	private RecyclerView list() {
		// Idles first so pending adapter updates reach the views.
		idle();
		RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
		// A RecyclerView creates children only for rows that fit. Laying it out 480 by 4000 pixels
		// makes room for every row of these contacts, so getChildAt(i) is row i.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** The texts each row shows, top down, its lines joined by "|". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder text = new StringBuilder();
			// subText holds the type label, such as Mobile; the text views hold the values. The
			// phone row therefore reads Mobile|0312345678.
			for (int id : new int[] {R.id.subText, R.id.text1, R.id.text2, R.id.text3}) {
				TextView view = (TextView) list.getChildAt(i).findViewById(id);
				// Hidden or empty views are skipped, so rows with fewer lines have fewer parts.
				if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
					text.append(text.length() > 0 ? "|" : "").append(view.getText());
				}
			}
			rows.add(text.toString());
		}
		return rows;
	}

	private void tap(int row) {
		// list() lays the rows out again before the click, so the child index matches the current
		// data.
		list().getChildAt(row).performClick();
		idle();
	}

	private static AlertDialog dialog() {
		// The latest dialog is the one the previous click or menu opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the entry of the dialog's list. */
	private static void pick(int entry) {
		// Idling lets the item's handler finish, including any activity start or provider write it
		// posts.
		shadowOf(dialog()).clickOnItem(entry);
		idle();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Long-presses the row and picks the menu entry. */
	private void choose(int row, int entry) {
		// A long press opens the row's menu dialog, and pick chooses the entry by its index.
		list().getChildAt(row).performLongClick();
		pick(entry);
	}

	private void menu(int id) {
		// Goes straight to the fragment's handler, so the ids are the fragment's own menu ids.
		fragment.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private Intent started() {
		// Removes the intent it returns, so successive calls read successive starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String clip() {
		return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** One column of the only contact, null when there is none. */
	private String contactColumn(String column) {
		// Reads only the first contact row, which is enough while each test holds a single
		// contact; an empty provider gives null.
		try (Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {column}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static void writePicture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The picture is a 4 by 4 PNG, whatever the file's name says.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void showsTheContactATapInTheContactsListOpens() throws Exception {
		String uri = addContact();
		// Gives the contact a custom ringtone URI before the screen loads.
		resolver.update(Uri.parse(uri), values(Contacts.CUSTOM_RINGTONE, "content://media/internal/audio/media/3"), null, null);
		// Registers that URI with the media player so the sound row can load it; the row's text
		// appears as the last element below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("content://media/internal/audio/media/3"), new ShadowMediaPlayer.MediaInfo());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView contacts = main.searchFragment.getListView();
		// Taps the first contact of the main screen's list; the intent it starts is what open()
		// receives.
		shadowOf(contacts).performItemClick(0);
		open(shadowOf(main).getNextStartedActivity());

		// The birthday row shows the age as the current year minus the birth year of the event
		// row.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
		assertEquals(Arrays.asList("Mobile|0312345678", "Home|taro@example.com", "Skype|taro.im", "Home|1-1|Chiyoda  ",
				"Birthday|2000-01-01\u3000(" + age + " years)", "a memo", "Homepage|http://example.com", "Work|Acme|Sales|Chief",
				"Friends", "3"), rows());
		CollapsingToolbarLayout header = (CollapsingToolbarLayout) fragment.getView().findViewById(R.id.ctbl);
		assertEquals("Taro Yamada", header.headerStyler.title);
		// The nickname is shown with one trailing space.
		assertEquals("Taro-chan ", header.headerStyler.nickname);
		// The progress spinner is gone once loading is done.
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.linlaHeaderProgress).getVisibility());
	}

	private static ContentValues values(String column, Object value) {
		ContentValues values = new ContentValues();
		// Every value is stored as a string, ids included.
		values.put(column, value.toString());
		return values;
	}

	@Test
	public void contactSavedByTheFormReadsBackInItsDetail() throws Exception {
		Activity form = Robolectric.buildActivity(ContactEditActivity.class,
				new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.PHONE, "0398765432"))
				.setup().get();
		idle();
		((TextView) form.findViewById(R.id.mei)).setText("Hanako");
		// Advances the main looper's clock by 1.1 seconds so work the form posted with a delay
		// runs before the save click.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		form.findViewById(R.id.save).performClick();
		// The form finishes once the save is done; the intent it started then opens the new
		// contact's detail.
		waitFor(form::isFinishing);
		open(shadowOf(form).getNextStartedActivity());

		// A contact with only a phone shows No group and the default ringtone in their rows.
		assertEquals(Arrays.asList("Mobile|0398765432", "No group", "Default ringtone"), rows());
		assertEquals("Hanako", ((CollapsingToolbarLayout) fragment.getView().findViewById(R.id.ctbl)).headerStyler.title);
	}

	@Test
	public void theProfileOffersCopyAndShareOnly() throws Exception {
		// With PROFILE_FLAG set, tapping the phone opens a menu instead of calling.
		open(new Intent(app, ContactDetailActivity.class).putExtra("URI", addContact()).putExtra("PROFILE_FLAG", true));

		tap(PHONE);
		assertNull(started());
		pick(0);
		// Entry 0 copies the name and number on two lines, and entry 1 shares through a chooser.
		assertEquals("Taro Yamada\n0312345678", clip());
		tap(PHONE);
		pick(1);
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		assertEquals(Arrays.asList("Mobile|0312345678", "Home|taro@example.com", "Skype|taro.im", "Home|1-1|Chiyoda  "),
				rows().subList(0, 4));
	}

	@Test
	public void tappingAPhoneCallsIt() throws Exception {
		open(addContact());

		tap(PHONE);
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0312345678", call.getData().toString());
	}

	@Test
	public void rowsOpenMailMapCalendarAndWeb() throws Exception {
		open(addContact());

		tap(MAIL);
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The address goes in the EXTRA_EMAIL array, and SENDTO is the action used.
		assertArrayEquals(new String[] {"taro@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		tap(ADDRESS);
		Intent map = started();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query is the street followed by the city, with no separator.
		assertEquals("geo:0,0?q=1-1Chiyoda", map.getData().toString());
		tap(EVENT);
		Intent event = started();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// The birthday opens a calendar event that repeats yearly, titled with the name and
		// Birthday and starting at the parsed date.
		assertEquals("FREQ=YEARLY", event.getStringExtra("rrule"));
		assertEquals("Taro Yamada Birthday", event.getStringExtra("title"));
		assertEquals(ContactUtils.parseDate("2000-01-01").getTimeInMillis(), event.getLongExtra("beginTime", 0));
		tap(WEB);
		assertEquals("http://example.com", started().getData().toString());
	}

	private static void assertArrayEquals(Object[] expected, Object[] actual) {
		// Compares element by element with equals, via lists, since JUnit's assertEquals on arrays
		// would compare references.
		assertEquals(Arrays.asList(expected), Arrays.asList(actual));
	}

	@Test
	public void anAppThatCannotBeStartedIsTold() throws Exception {
		open(addContact());
		// With checkActivities on, a start that no installed activity resolves fails, and the
		// screen shows actionFailedMess.
		shadowOf(app).checkActivities(true);

		tap(WEB);
		assertEquals(app.getString(R.string.actionFailedMess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheRingtoneFromThePickerOrAnAudioFile() throws Exception {
		String uri = addContact();
		open(uri);
		ShadowActivity shadow = shadowOf(activity);

		tap(SOUND);
		// Item 1 of the sound dialog picks an alarm sound: the picker opens for TYPE_ALARM.
		dialog().getListView().performItemClick(null, 1, 1);
		ok();
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		Uri alarm = Uri.parse("content://media/internal/audio/media/7");
		// The device has this sound, so the loader finds its ringtone and title.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo());
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));
		idle();
		// The picked URI is written to the contact's CUSTOM_RINGTONE, and the row then shows that
		// sound's title.
		assertEquals(alarm.toString(), contactColumn(Contacts.CUSTOM_RINGTONE));
		assertEquals(RingtoneManager.getRingtone(app, alarm).getTitle(app), rows().get(SOUND));

		// Silent (no URI picked) keeps the ringtone.
		tap(SOUND);
		// OK without a pick opens the ringtone picker, with the saved alarm passed as the existing
		// URI.
		ok();
		picker = shadow.getNextStartedActivityForResult();
		assertEquals(RingtoneManager.TYPE_RINGTONE, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		assertEquals(alarm, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(alarm.toString(), contactColumn(Contacts.CUSTOM_RINGTONE));

		tap(SOUND);
		// Item 3 asks for any audio file instead of a ringtone, and the returned data URI becomes
		// the ringtone.
		dialog().getListView().performItemClick(null, 3, 3);
		ok();
		ShadowActivity.IntentForResult audio = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, audio.intent.getAction());
		assertEquals("audio/*", audio.intent.getType());
		Uri song = Uri.parse("content://media/external/audio/media/12");
		shadow.receiveResult(audio.intent, Activity.RESULT_OK, new Intent().setData(song));
		idle();
		assertEquals(song.toString(), contactColumn(Contacts.CUSTOM_RINGTONE));
	}

	/** Ticks or unticks the group at the position in the open group dialog, as a tap on its row does. */
	private static void tickGroup(int position) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		// The row view is taken from the adapter rather than passed as null, so the click listener
		// gets a view for the row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void changesTheGroupsButKeepsOne() throws Exception {
		open(addContact());

		// The account's groups are listed in id order: Friends (ticked), then Family.
		tap(GROUPS);
		tickGroup(1);
		ok();
		// Ticking Family keeps Friends ticked; the row lists both, joined by a comma.
		waitFor(() -> rows().get(GROUPS).equals("Friends,Family"));

		tap(GROUPS);
		tickGroup(0);
		ok();
		waitFor(() -> rows().get(GROUPS).equals("Family"));
		// Unticking Friends leaves the contact in Family only, which is also what the provider
		// holds.
		assertEquals(Arrays.asList(String.valueOf(family)), stored(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID));

		tap(GROUPS);
		tickGroup(1);
		ok();
		// Unticking the last group is refused with noGroupErrorMess, and the stored membership
		// stays as it was.
		assertEquals(app.getString(R.string.noGroupErrorMess), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(String.valueOf(family)), stored(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID));
	}

	@Test
	public void thePhoneMenuDialsTextsCopiesMarksAndDeletes() throws Exception {
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
		// With this provider, the current user may block numbers, so the block entry works once
		// the app is the phone app.
		Robolectric.setupContentProvider(CallLogTest.BlockedNumbers.class, BlockedNumberContract.AUTHORITY);
		app.getSharedPreferences("PREFIX_LIST", 0).edit().putInt("size", 1).apply();
		// One prefix is listed, with an outside prefix of 184 and another prefix of 0037.
		app.getSharedPreferences("PREFIX_LIST0", 0).edit().putString("outsidePrefix", "184").putString("otherPrefix", "0037").apply();
		open(addContact());

		choose(PHONE, 1);
		assertEquals("tel:0312345678", started().getData().toString());
		// The prefixes follow the ten fixed entries and the block entry.
		choose(PHONE, 11);
		// Entry 11 dials the other prefix in front of the number: 0037 followed by 0312345678
		// gives 00370312345678.
		assertEquals("tel:00370312345678", started().getData().toString());
		choose(PHONE, 2);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getData().toString());
		choose(PHONE, 3);
		assertEquals("smsto:0312345678", started().getData().toString());
		choose(PHONE, 4);
		assertEquals("0312345678", clip());
		assertEquals("0312345678", ShadowToast.getTextOfLatestToast());
		choose(PHONE, 7);
		// Entry 7 marks the number as a prefix number; the entry's label then changes to
		// prefixPhoneNumberMess, and picking it again clears the mark.
		assertTrue(ContactUtils.isPrefixNumber(app, null, "0312345678"));
		list().getChildAt(PHONE).performLongClick();
		assertEquals(app.getString(R.string.prefixPhoneNumberMess), shadowOf(dialog()).getItems()[7]);
		pick(7);
		assertFalse(ContactUtils.isPrefixNumber(app, null, "0312345678"));
		choose(PHONE, 8);
		// Entry 8 pins a call shortcut whose id is call: followed by the number.
		assertEquals("call:0312345678", shortcuts.getPinnedShortcuts().get(0).getId());
		choose(PHONE, 6);
		waitFor(() -> rows().get(PHONE).equals("Mobile" + app.getString(R.string.defaultText) + "|0312345678"));
		// Entry 6 makes the phone the default: the row's label gains the default text, and
		// IS_PRIMARY is stored as 1.
		assertEquals(Arrays.asList("1"), stored(Phone.CONTENT_ITEM_TYPE, Phone.IS_PRIMARY));

		// Blocking needs the app to be the phone app; else the default-apps settings open.
		choose(PHONE, 10);
		assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", started().getAction());
		assertEquals(app.getString(R.string.noDefaultCallAppMess), ShadowToast.getTextOfLatestToast());
		shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
		choose(PHONE, 10);
		assertTrue(ContactUtils.isBlockCallNumberRegistered("0312345678"));
		// Once blocked, the number is registered and its row shows the block title in parentheses;
		// choosing the entry again unblocks it.
		assertEquals(Arrays.asList("Mobile" + app.getString(R.string.defaultText) + "|0312345678 ("
				+ app.getString(R.string.blockCallTitle) + ")"), rows().subList(0, 1));
		choose(PHONE, 10);
		assertFalse(ContactUtils.isBlockCallNumberRegistered("0312345678"));

		choose(PHONE, 5);
		ok();
		// Entry 5, once confirmed, deletes the phone row from the provider and from the list.
		waitFor(() -> !rows().get(PHONE).contains("0312345678"));
		assertEquals(Arrays.asList(), stored(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
	}

	@Test
	public void theMailMenuMailsCopiesSetsTheDefaultAndPinsAShortcut() throws Exception {
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
		open(addContact());

		choose(MAIL, 1);
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		choose(MAIL, 2);
		assertEquals("taro@example.com", clip());
		choose(MAIL, 5);
		ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
		assertEquals("Taro Yamada", shortcut.getShortLabel().toString());
		// Entry 5 pins a mail shortcut labelled with the display name, with the address in its
		// data URI.
		assertEquals("taro@example.com", shortcut.getIntent().getData().getSchemeSpecificPart());
		choose(MAIL, 4);
		waitFor(() -> rows().get(MAIL).equals("Home" + app.getString(R.string.defaultText) + "|taro@example.com"));
		list().getChildAt(MAIL).performLongClick();
		// After entry 4 makes the address the default, the same entry offers to remove the
		// default.
		assertEquals(app.getString(R.string.removeDefaultEmail), shadowOf(dialog()).getItems()[4]);
		// Entry 3, once confirmed, deletes the address.
		pick(3);
		ok();
		waitFor(() -> stored(Email.CONTENT_ITEM_TYPE, Email.ADDRESS).isEmpty());
	}

	@Test
	public void theOtherRowsCopyAndDelete() throws Exception {
		open(addContact());

		choose(IM, 1);
		assertEquals("taro.im", clip());
		choose(ADDRESS, 1);
		// Entry 1 copies each row's value; the address is copied as formatAddress formats the
		// loaded row.
		assertEquals(ContactUtils.formatAddress(fragment.contact.addresses.get(0)), clip());
		choose(EVENT, 1);
		assertEquals("2000-01-01", clip());
		choose(MEMO, 1);
		assertEquals("a memo", clip());
		choose(WEB, 1);
		assertEquals("http://example.com", clip());
		choose(SOUND, 0);
		// Entry 0 of the sound row copies the ringtone's title.
		assertEquals("Default ringtone", clip());

		choose(WEB, 2);
		// Entry 2 asks before deleting, with the value in the confirmation text.
		assertEquals(app.getString(R.string.confirmDeleteText, "http://example.com"),
				((TextView) shadowOf(dialog()).getView()).getText().toString());
		ok();
		waitFor(() -> stored(Website.CONTENT_ITEM_TYPE, Website.URL).isEmpty());
		// The provider row is gone first; the list row disappears once the screen reloads.
		waitFor(() -> !rows().contains("Homepage|http://example.com"));
	}

	@Test
	public void starsAndUnstars() throws Exception {
		open(addContact());

		// Menu item 0 stars the contact; the fragment's loaded data shows it after the reload.
		menu(0);
		assertEquals("1", contactColumn(Contacts.STARRED));
		waitFor(() -> fragment.contact.photos.get(0).starred.equals("1"));
		RoboMenuItem star = new RoboMenuItem(11);
		fragment.onOptionsItemSelected(star);
		idle();
		assertEquals("0", contactColumn(Contacts.STARRED));
		// Menu item 11 unstars the contact and sets an icon on the item it was given.
		assertNotNull(star.getIcon());
	}

	@Test
	public void deletesTheContactAndCloses() throws Exception {
		open(addContact());

		// Menu item 2, once confirmed, deletes the contact and closes the screen.
		menu(2);
		ok();
		assertNull(contactColumn(Contacts._ID));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharesCopiesAndPinsShortcuts() throws Exception {
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
		String uri = addContact();
		open(uri);

		menu(3);
		// Menu item 3 starts a chooser; the wrapped intent sends the contact's vCard stream, built
		// from its lookup key.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Contacts.CONTENT_VCARD_TYPE, share.getType());
		assertEquals(Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, fragment.contact.lookupKey),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
		menu(4);
		// Menu item 4 copies the name and the number on two lines.
		assertEquals("Taro Yamada\n0312345678", clip());
		for (int id = 5; id <= 8; id++) {
			menu(id);
		}
		List<String> pinned = new ArrayList<>();
		for (ShortcutInfo shortcut : shortcuts.getPinnedShortcuts()) {
			pinned.add(shortcut.getId());
		}
		// Sorting makes the check independent of the order the shortcuts were pinned.
		pinned.sort(null);
		// Items 5 to 8 pin one shortcut each: call, contact, mail and sms.
		assertEquals(Arrays.asList("call:0312345678", "contact:" + uri, "mail:taro@example.com", "sms:0312345678"), pinned);
	}

	@Test
	public void addsAPhoneToTheContact() throws Exception {
		open(addContact());

		menu(9);
		// Menu item 9 with entry 1 asks for a new phone number.
		pick(1);
		((TextView) dialog().findViewById(R.id.edittext)).setText("09011112222");
		ok();
		// The new number is listed second, after the existing phone, and both are stored.
		waitFor(() -> rows().get(1).equals("Mobile|09011112222"));
		assertEquals(Arrays.asList("0312345678", "09011112222"), stored(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
	}

	@Test
	public void editsAPhoneAndTheName() throws Exception {
		open(addContact());

		menu(10);
		// Menu item 10 with entry 4 edits the phone, with the current number already filled in.
		pick(4);
		TextView number = (TextView) dialog().findViewById(R.id.edittext);
		assertEquals("0312345678", number.getText().toString());
		number.setText("0399990000");
		ok();
		waitFor(() -> rows().get(PHONE).equals("Mobile|0399990000"));

		menu(10);
		// Entry 0 edits the given name; the display name and the header follow after a reload.
		pick(0);
		((TextView) dialog().findViewById(R.id.naEdittext)).setText("Jiro");
		ok();
		waitFor(() -> "Jiro Yamada".equals(contactColumn(Contacts.DISPLAY_NAME)));
		waitFor(() -> "Jiro Yamada".equals(((CollapsingToolbarLayout) fragment.getView().findViewById(R.id.ctbl)).headerStyler.title));
	}

	@Test
	public void takesAPhotoAndRemovesIt() throws Exception {
		String uri = addContact();
		// Adds a second raw contact to the same contact, so a photo must be written to both.
		resolver.insert(RawContacts.CONTENT_URI, values(RawContacts.CONTACT_ID, ContentUris.parseId(Uri.parse(uri))));
		open(uri);
		ShadowActivity shadow = shadowOf(activity);

		fragment.getView().findViewById(R.id.photo).performClick();
		// Entry 3 of the photo menu opens the camera, with EXTRA_OUTPUT naming where the picture
		// goes.
		pick(3);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes the file the camera would have written, before its result is delivered.
		writePicture(new File(activity.getFilesDir(), "img_tmp.jpg"));
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		// A camera result leads to a crop request; delivering the cropped file saves the photo.
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		writePicture(new File(activity.getFilesDir(), "img_cropped_tmp.jpg"));
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertNotNull(contactColumn(Contacts.PHOTO_URI));
		List<String> photoFiles = stored(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO_FILE_ID);
		assertEquals("each raw contact of the contact gets the photo", 2, photoFiles.size());
		// Both raw contacts hold a photo file id, and neither is null.
		assertFalse(photoFiles.contains(null));

		// (Robolectric's legacy graphics can't decode the photo that a reload now shows: remove it first.)
		fragment.getView().findViewById(R.id.photo).performClick();
		// Entry 5 of the photo menu removes the photo, leaving the contact with no photo URI.
		pick(5);
		assertNull(contactColumn(Contacts.PHOTO_URI));
	}
}
