/*
 * Drives the contact edit screen under Robolectric through three entry paths: an insert intent for
 * a new contact, an edit intent for a stored raw contact, and the unknown-number screen reached
 * through ContactUtils.openContact. Each test seeds groups and contacts in the provider that setUp
 * registers afresh. It opens the form through start, fills and taps views, then presses save and
 * waits for the form to finish, because saving and loading run off the main thread. Results are
 * read back with TestProviders.stored and checked against toasts, dialogs and started intents.
 * Nearly every helper idles the main looper, so dialogs and posted work settle before the next
 * step.
 */
package jp.com.quavetia.contactsxpro;

import static jp.com.quavetia.contactsxpro.TestProviders.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The contact form (ContactEditActivity): a new contact, an edited one and an unknown number, on
 * the stand-in contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFormTest {
	/**
	 * Application resolver, fetched again in each setUp; group, contact, rawContacts and the photo
	 * test write and read through it.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity starts, so each test begins with an empty provider;
		// otherwise rows from earlier tests would break counts such as rawContacts() being 0.
		TestProviders.registerFresh();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Runs only tasks already due on the main looper and does not move the clock; pressSave uses
	 * idleFor when time has to pass.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the background saves and loads work, until done. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms sleep, so the wait gives up after roughly ten seconds of
		// real time plus the idling work.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a timeout fails the test instead of returning as
		// though the work had finished.
		assertTrue(done.getAsBoolean());
	}

	/** The screen the intent resolves to, checked to be the form's, started with it. */
	private static Activity start(Intent intent) {
		// Works on a copy, so setting the resolved type leaves the intent handed to buildActivity
		// unchanged.
		Intent resolved = new Intent(intent);
		// The MIME type is resolved from the URI so that type filters in the manifest can match;
		// setDataAndType keeps the data as well as the type.
		resolved.setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication()));
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(resolved, 0);
		// Proves that the manifest sends this intent to the form; the form is then built directly
		// from the original intent.
		assertEquals(ContactEditActivity.class.getName(), info.activityInfo.name);
		// setup() takes the activity through create, start and resume and makes it visible; the
		// idle that follows flushes work posted during those steps.
		Activity activity = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The new-contact form as ACTION_INSERT of a contact opens it. */
	private static Activity newContactForm(String phone) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		// A null phone opens the form with no number filled in, which the empty-form and account
		// tests need.
		if (phone != null) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		}
		return start(intent);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles after the click so the button's handler has run and any dialog it opens is the latest
	 * one.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * The add buttons append rows, so right after an add click this returns the new row; with no
	 * prefill it is the form's first row.
	 */
	private static View lastRow(Activity activity, int section) {
		LinearLayout layout = (LinearLayout) activity.findViewById(section);
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	/**
	 * Sets the text directly, with no key events and no idle; the value is read when save runs.
	 */
	private static void type(View row, int field, String text) {
		((TextView) row.findViewById(field)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps save, more than the form's one-second guard after the last accepted tap. */
	private static void pressSave(Activity activity) {
		// Advancing the clock 1100 ms leaves 100 ms to spare past the guard, so even the first tap
		// after opening is accepted.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		click(activity, R.id.save);
	}

	private static void save(Activity activity) throws InterruptedException {
		pressSave(activity);
		// isFinishing turns true only after the background save completes; tests that expect the
		// save to be refused call pressSave alone.
		waitUntil(activity::isFinishing);
	}

	/**
	 * Returns the new group's row id, taken from the last segment of the inserted URI. A null
	 * systemId makes a user group; a non-null one makes a system group, which the group dialog
	 * shows ticked and disabled.
	 */
	private long group(String title, String systemId) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		values.put(ContactsContract.Groups.SYSTEM_ID, systemId);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		return Long.parseLong(resolver.insert(ContactsContract.Groups.CONTENT_URI, values).getLastPathSegment());
	}

	/** A local contact with a name, a phone and, when given, a group; returns its raw contact id. */
	private long contact(String given, String phone, Long groupId) throws Exception {
		// One batch: the back reference to result 0 ties each data row to the raw contact inserted
		// first.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// A null account name makes the raw contact local, with no account.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, given).build());
		// Phone type 2 is Phone.TYPE_MOBILE.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(CommonDataKinds.Phone.NUMBER, phone).withValue(CommonDataKinds.Phone.TYPE, 2).build());
		// With a null group no membership row is written, which is the case
		// contactWithoutGroupIsNotSaved depends on.
		if (groupId != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId).build());
		}
		// Result 0 is the raw contact insert, so its URI's last segment is the raw contact id that
		// editForm needs.
		return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
	}

	/**
	 * Counts every raw contact; try-with-resources closes the cursor.
	 */
	private int rawContacts() {
		try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Ticks the group at the position in the open group dialog, as a tap on its row does. */
	private static void tickGroup(AlertDialog dialog, int position) {
		// The group dialog uses the app's own list view (R.id.list), not the list built into
		// AlertDialog.
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// A null convertView builds a fresh row, which is passed to performItemClick so the item
		// listener gets a real row view.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	/** Picks the date in the event row's date dialog. */
	private static void pickDate(Activity activity, int year, int month, int day) {
		// Uses the last event row as it stands, since the new form already holds one; pickDate
		// adds no row.
		lastRow(activity, R.id.event_layout).findViewById(R.id.eventButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based as in DatePicker: 4 gives May, so "1990-05-15", and 0 gives
		// January, so "2001-01-07".
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void newContactIsSavedWithAllItsRowsAndOpensItsDetail() throws Exception {
		// The only group, so it is the first row ticked in the group dialog below.
		group("Friends", null);
		// The prefilled number becomes the first phone row, so the stored numbers come out in form
		// order: this one, then the one added next.
		Activity form = newContactForm("0312345678");
		type(form.getWindow().getDecorView(), R.id.mei, "Taro");
		type(form.getWindow().getDecorView(), R.id.sei, "Yamada");
		click(form, R.id.addPhone);
		type(lastRow(form, R.id.phone_layout), R.id.phone, "09011112222");
		// Typed into the email row the form starts with; the second address needs addEmail.
		type(lastRow(form, R.id.email_layout), R.id.email, "taro@example.com");
		click(form, R.id.addEmail);
		type(lastRow(form, R.id.email_layout), R.id.email, "yamada@example.com");
		click(form, R.id.addAddress);
		type(lastRow(form, R.id.address_layout), R.id.city, "Tokyo");
		pickDate(form, 1990, 4, 15);
		click(form, R.id.addWebsite);
		type(lastRow(form, R.id.website_layout), R.id.website, "http://example.com");
		click(form, R.id.addOrgani);
		type(lastRow(form, R.id.organi_layout), R.id.company, "Example Inc.");
		click(form, R.id.addMemo);
		type(lastRow(form, R.id.memo_layout), R.id.memo, "Met at the station");
		click(form, R.id.addNickname);
		type(lastRow(form, R.id.nickname_layout), R.id.nickname, "Tarochan");
		click(form, R.id.addGroup);
		tickGroup(latestDialog(), 0);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		save(form);
		// The saveFinishedMess toast marks a successful save.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.saveFinishedMess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rawContacts());
		assertEquals(List.of("Taro"), stored(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME));
		assertEquals(List.of("0312345678", "09011112222"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
		assertEquals(List.of("taro@example.com", "yamada@example.com"), stored(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS));
		assertEquals(List.of("Tokyo"), stored(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.CITY));
		assertEquals(List.of("1990-05-15"), stored(CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE));
		assertEquals(List.of("http://example.com"), stored(CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL));
		assertEquals(List.of("Example Inc."), stored(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY));
		assertEquals(List.of("Met at the station"), stored(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE));
		assertEquals(List.of("Tarochan"), stored(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME));
		// Only the count is checked, since the value is the group's row id.
		assertEquals(1, stored(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.GroupMembership.GROUP_ROW_ID).size());
		// After saving, the form starts the detail screen with the new contact's URI in the "URI"
		// extra.
		Intent detail = shadowOf(form).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertNotNull(detail.getStringExtra("URI"));
	}

	@Test
	public void emptyFormIsNotSaved() throws Exception {
		Activity form = newContactForm(null);
		pressSave(form);
		// The form stays open, so there is no isFinishing to wait on; a short sleep and an idle
		// let any background work finish before the checks.
		Thread.sleep(100);
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emptyContactMess), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Zero raw contacts shows that nothing was inserted at all.
		assertEquals(0, rawContacts());
	}

	@Test
	public void nonGoogleAccountWarnsUntilItsBoxIsTicked() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// With a Google account and one of another type, the form starts on the Google one.
		shadowOf(accounts).addAccount(new Account("me@gmail.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("me@work", "com.example.work"));
		Activity form = newContactForm(null);
		TextView accountName = (TextView) form.findViewById(R.id.accountName);
		assertEquals("me@gmail.com", accountName.getText().toString());

		click(form, R.id.accountLayout);
		// Position 1 in the account dialog is the work account.
		latestDialog().getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("me@work", accountName.getText().toString());
		AlertDialog warning = latestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noSelectGoogleAccountMess),
				((TextView) warning.findViewById(R.id.text)).getText().toString());
		// The negative button on the warning sets the form back to the Google account.
		press(warning, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("me@gmail.com", accountName.getText().toString());

		click(form, R.id.accountLayout);
		latestDialog().getListView().performItemClick(null, 1, 1);
		idle();
		warning = latestDialog();
		((CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
		// Ticking the box before confirming stores false under "noSelectGoogleAccountMess", which
		// turns the warning off.
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(form).getBoolean("noSelectGoogleAccountMess", true));

		click(form, R.id.accountLayout);
		AlertDialog picker = latestDialog();
		// With the preference now false, choosing the work account opens no new dialog, so the
		// latest dialog is still the picker.
		picker.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(picker, latestDialog());
	}

	@Test
	public void rowsAreAddedAndRemovedAndCustomLabelsKept() throws Exception {
		Activity form = newContactForm("0312345678");
		click(form, R.id.addPhone);
		View second = lastRow(form, R.id.phone_layout);
		type(second, R.id.phone, "0120000000");
		click(form, R.id.addPhone);
		View third = lastRow(form, R.id.phone_layout);
		type(third, R.id.phone, "09099998888");
		// Removing the middle row leaves the prefilled row and the third row.
		second.findViewById(R.id.removePhone).performClick();
		assertEquals(2, ((LinearLayout) form.findViewById(R.id.phone_layout)).getChildCount());

		Spinner types = (Spinner) third.findViewById(R.id.phoneSpinner);
		// The last spinner entry opens a dialog for a custom label.
		types.setSelection(types.getCount() - 1);
		idle();
		AlertDialog labelDialog = latestDialog();
		// getRootView reaches the dialog's view root, where type can find the edit text.
		type(labelDialog.findViewById(R.id.customEdittext).getRootView(), R.id.customEdittext, "Dojo");
		press(labelDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dojo", types.getSelectedItem().toString());

		click(form, R.id.addOrgani);
		// Removing the only organization row empties the section and shows addOrgani again.
		lastRow(form, R.id.organi_layout).findViewById(R.id.removeOrgani).performClick();
		assertEquals(0, ((LinearLayout) form.findViewById(R.id.organi_layout)).getChildCount());
		assertEquals(View.VISIBLE, form.findViewById(R.id.addOrgani).getVisibility());

		save(form);
		assertEquals(List.of("0312345678", "09099998888"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
		// "2" is the prefilled number's type; "0" is BaseTypes.TYPE_CUSTOM, stored with the label
		// "Dojo" on the same row.
		assertEquals(List.of("2", "0"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.TYPE));
		assertEquals("Dojo", stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.LABEL).get(1));
		// A removed row writes no organization data.
		assertTrue(stored(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY).isEmpty());
	}

	@Test
	public void eventDateAndGroupsArePicked() throws Exception {
		// The system group is added first, so it is row 0 in the dialog and Friends is row 1.
		group("My Contacts", "Contacts");
		long friends = group("Friends", null);
		Activity form = newContactForm("0312345678");
		pickDate(form, 2001, 0, 7);
		assertEquals("2001-01-07", ((TextView) lastRow(form, R.id.event_layout).findViewById(R.id.event)).getText().toString());

		click(form, R.id.addGroup);
		AlertDialog groups = latestDialog();
		ListView list = (ListView) groups.findViewById(R.id.list);
		// The system group row is ticked already and disabled, so it cannot be unticked.
		CheckBox system = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.groupCheckBox);
		assertTrue(system.isChecked());
		assertFalse(system.isEnabled());
		tickGroup(groups, 1);
		press(groups, DialogInterface.BUTTON_POSITIVE);
		// Titles of the chosen groups are joined with commas in list order.
		assertEquals("My Contacts,Friends", ((TextView) lastRow(form, R.id.group_layout).findViewById(R.id.group)).getText().toString());

		save(form);
		assertEquals(List.of("2001-01-07"), stored(CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE));
		assertTrue(stored(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.GroupMembership.GROUP_ROW_ID)
				.contains(String.valueOf(friends)));
	}

	/**
	 * A small valid image, so the form can decode the file it reads as the camera or crop output.
	 */
	private static void writePicture(File file) throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void ringtonePhotoAndStarAreSaved() throws Exception {
		Activity form = newContactForm("0312345678");
		ShadowActivity shadow = shadowOf(form);
		click(form, R.id.soundButton);
		AlertDialog kinds = latestDialog();
		// Position 1 in the sound-kind dialog asks for alarm sounds, as the TYPE_ALARM check
		// shows.
		kinds.getListView().performItemClick(null, 1, 1);
		press(kinds, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		Uri alarm = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult hands the picked URI to the form's onActivityResult.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));

		form.findViewById(android.R.id.icon).performClick();
		// Position 0 in the photo dialog starts the camera.
		latestDialog().getListView().performItemClick(null, 0, 0);
		idle();
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The image is written to the form's files directory before the result arrives, so the
		// form finds it and goes on to start a crop.
		writePicture(new File(form.getFilesDir(), "img_tmp.jpg"));
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The cropped file is then loaded as the contact's photo.
		writePicture(new File(form.getFilesDir(), "img_cropped_tmp.jpg"));
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);

		click(form, R.id.star);
		save(form);
		try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.STARRED,
				ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.PHOTO_URI}, null, null, null)) {
			assertTrue(c.moveToFirst());
			// STARRED is 1 because the star was tapped once before saving.
			assertEquals(1, c.getInt(0));
			assertEquals(alarm.toString(), c.getString(1));
			assertNotNull(c.getString(2));
		}
	}

	/** The form of a stored contact as the detail screen's "open edit" opens it. */
	private static Activity editForm(long rawContactId) throws InterruptedException {
		// The lookup URI carries the key "0r" plus the raw id; the raw id also travels in the
		// extra under AppConstants.rawContactIdKey.
		Intent intent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.getLookupUri(rawContactId, "0r" + rawContactId));
		intent.putExtra(AppConstants.rawContactIdKey, rawContactId);
		Activity form = start(intent);
		// The stored contact loads in the background; phone rows appear only once it is done, and
		// the tests type into them after that.
		waitUntil(() -> form.findViewById(R.id.phone_layout) != null
				&& ((LinearLayout) form.findViewById(R.id.phone_layout)).getChildCount() > 0);
		return form;
	}

	@Test
	public void editedContactSavesOnlyWhatChanged() throws Exception {
		long rawId = contact("Hanako", "0311112222", group("Friends", null));
		Activity form = editForm(rawId);
		assertEquals("Hanako", ((TextView) form.findViewById(R.id.mei)).getText().toString());
		// The name row id is read before saving so it can be compared afterwards.
		long nameRow = Long.parseLong(stored(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Data._ID).get(0));
		type(lastRow(form, R.id.phone_layout), R.id.phone, "0399998888");
		save(form);
		assertEquals(List.of("0399998888"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
		// The same id afterwards shows the unchanged name row was kept, not deleted and inserted
		// again.
		assertEquals(List.of(String.valueOf(nameRow)), stored(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Data._ID));
		assertEquals(1, stored(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Data._ID).size());
	}

	@Test
	public void editedNameIsStoredOnThatContactsNameRowAlone() throws Exception {
		long friends = group("Friends", null);
		// Inserted first, so its rows come first in each stored list.
		contact("Other", "0322223333", friends);
		Activity form = editForm(contact("Hanako", "0311112222", friends));
		((TextView) form.findViewById(R.id.mei)).setText("Hanae");
		save(form);
		// "Other" is unchanged, so only the edited contact's name row was written.
		assertEquals(List.of("Other", "Hanae"), stored(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME));
		assertEquals(List.of("0322223333", "0311112222"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
	}

	@Test
	public void contactWithoutGroupIsNotSaved() throws Exception {
		Activity form = editForm(contact("Jiro", "0311112222", null));
		type(lastRow(form, R.id.phone_layout), R.id.phone, "0399998888");
		// pressSave, not save, because the form stays open and shows the noGroupErrorMess dialog.
		pressSave(form);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noGroupErrorMess),
				shadowOf(latestDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		// The stored number is still the old one.
		assertEquals(List.of("0311112222"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
	}

	/** The unknown number's screen, opened by the call log's "add contact" (ContactUtils.openContact). */
	private static Activity unknownNumber(String number) {
		// A bare activity stands in for the caller so that the intent openContact starts can be
		// captured.
		Activity callLog = Robolectric.buildActivity(Activity.class).setup().get();
		ContactUtils.openContact(callLog, null, number, null);
		return start(shadowOf(callLog).getNextStartedActivity());
	}

	private static Intent chooseOnUnknownNumber(Activity screen, int choice) {
		// The screen shows the number in its name field.
		assertEquals("0455556666", ((TextView) screen.findViewById(R.id.name)).getText().toString());
		click(screen, R.id.add);
		// Choice 0 opens a new-contact form with the number; choice 1 opens the form and asks for
		// an existing contact.
		latestDialog().getListView().performItemClick(null, choice, choice);
		idle();
		// The unknown-number screen closes itself once a choice is made.
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void unknownNumberIsSavedAsNewContactOrIntoAnExistingOne() throws Exception {
		Activity form = start(chooseOnUnknownNumber(unknownNumber("0455556666"), 0));
		assertEquals("0455556666", ((TextView) lastRow(form, R.id.phone_layout).findViewById(R.id.phone)).getText().toString());

		long rawId = contact("Saburo", "0311112222", group("Friends", null));
		Activity picking = start(chooseOnUnknownNumber(unknownNumber("0455556666"), 1));
		ShadowActivity.IntentForResult pick = shadowOf(picking).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns Saburo's lookup URI; the form loads that contact and adds the new number, which
		// makes two phone rows.
		shadowOf(picking).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContactsContract.Contacts.getLookupUri(rawId, "0r" + rawId)));
		waitUntil(() -> picking.findViewById(R.id.phone_layout) != null
				&& ((LinearLayout) picking.findViewById(R.id.phone_layout)).getChildCount() == 2);
		save(picking);
		// Both numbers end up stored on the picked contact.
		assertEquals(List.of("0311112222", "0455556666"), stored(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER));
	}

	@Test
	public void anExistingContactIsPickedOnEitherPageOfTheAppsOwnPicker() throws Exception {
		contact("Saburo", "0311112222", group("Friends", null));
		// Page 0 picks through the group list and page 1 through the second tab.
		for (int page = 0; page < 2; page++) {
			Activity form = start(chooseOnUnknownNumber(unknownNumber("0455556666"), 1));
			Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
			// Resolved the same way as in start, to check that the app's own picker receives the
			// pick intent.
			Intent resolved = new Intent(pick).setDataAndType(pick.getData(), pick.resolveType(RuntimeEnvironment.getApplication()));
			assertEquals(ContactPickerActivity.class.getName(),
					RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(resolved, 0).activityInfo.name);
			AppCompatActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, new Intent(pick)).setup().get();
			if (page == 0) {
				// Picks the contact from the "Friends" group in the pager's first fragment.
				GroupsTest.pickFrom(picker, (GroupListFragment) picker.getFragmentManager()
						.findFragmentByTag(TabPagerAdapter.makeFragmentName(R.id.pager, 0)), "Friends");
			} else {
				((ViewGroup) ((ViewGroup) picker.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
				// Waits until the contact list shows exactly one entry, Saburo, then taps it.
				ListView list = (ListView) picker.findViewById(android.R.id.list);
				waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
				list.performItemClick(null, 0, 0);
			}
			assertTrue(picker.isFinishing());
			// Delivers the picker's result code and intent back to the form, as the system would.
			shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			waitUntil(() -> form.findViewById(R.id.phone_layout) != null
					&& ((LinearLayout) form.findViewById(R.id.phone_layout)).getChildCount() == 2);
			// The unknown number is the last phone row, after Saburo's own.
			assertEquals("0455556666", ((TextView) lastRow(form, R.id.phone_layout).findViewById(R.id.phone)).getText().toString());
		}
	}
}
