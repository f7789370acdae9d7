/*
 * Drives the contacts screens under Robolectric and checks what they show and store. Each test
 * seeds contacts through batch inserts on the content resolver (addContact), opens MainActivity
 * (openMain), then clicks menus and rows, types keywords or dispatches touches. It checks adapter
 * rows with names or provider rows with stored. Loads run at once on the calling thread, but their
 * results are delivered only when idle() drains the main looper, so every action that loads or
 * writes is followed by idle() before asserting. The last tests call ContactUtils directly for
 * sorting, index maps, filtering and T9 digits.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The search and contact-list tabs, bulk delete, favourites and the side index, on contacts held
 * by the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() throws Exception {
		// Every test then adds exactly the contacts it needs and asserts exact lists such as
		// stored(null), so the tests rely on this call leaving no contacts behind from an earlier
		// test.
		TestProviders.registerFresh();
		// The loads and writes run on the calling thread; their results arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Adds a local contact; its contact id. */
	static long addContact(String family, String given, String reading, String number, String mail, boolean starred) throws Exception {
		// The raw contact insert must stay at index 0: each data row takes its RAW_CONTACT_ID by
		// back reference to result 0, and the returned id is parsed from that first result's URI.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The boolean becomes 1 or 0 in STARRED; John Smith is the only starred contact in
		// addThree, which the favourites tests depend on.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.STARRED, starred ? 1 : 0).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.FAMILY_NAME, family)
				.withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.PHONETIC_FAMILY_NAME, reading).build());
		// A null number adds no phone row, so Mary Adams has no number and is left out of the
		// group SMS address.
		if (number != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
		}
		if (mail != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, mail).build());
		}
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	/**
	 * Runs everything posted to the main looper, which is where the loaders' results and the
	 * adapter updates arrive.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MainActivity openMain() {
		// setup() takes the activity through create, start and resume before the pager is moved.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Jumps without smooth scrolling to the page that findTabIndex gives for tab id 1 in
		// tabOrder; the tests then read searchFragment.
		main.viewPager.setCurrentItem(ContactUtils.findTabIndex(main.tabOrder, 1), false);
		idle();
		return main;
	}

	/** The names a list shows, in order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Casts every adapter item to Contact, so the list's adapter must hold only Contact rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Contact) list.getAdapter().getItem(i)).displayName);
		}
		return names;
	}

	/** The stored display names that the selection picks, in id order. */
	static List<String> stored(String selection) {
		List<String> names = new ArrayList<>();
		// Sorting by _ID gives insertion order, and a null selection returns every contact; the
		// cursor is closed by try-with-resources.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, selection, null, ContactsContract.Contacts._ID)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/**
	 * Three contacts covering the cases: Smith is starred with phone and mail, 田中 has the kana
	 * reading たなか, and Adams has mail only.
	 */
	private static void addThree() throws Exception {
		addContact("Smith", "John", null, "0311112222", "john@example.com", true);
		addContact("田中", "太郎", "たなか", "0333334444", "taro@example.com", false);
		addContact("Adams", "Mary", null, null, "mary@example.com", false);
	}

	/**
	 * Setting the text starts the filter; idle() lets the filtered result reach the list before
	 * the caller asserts.
	 */
	private static void type(View root, String text) {
		((TextView) root.findViewById(R.id.keyword)).setText(text);
		idle();
	}

	@Test
	public void searchTabListsTheContactsByReadingAndARowOpensItsDetail() throws Exception {
		addThree();
		MainActivity main = openMain();
		ListView list = main.searchFragment.getListView();
		// Japanese readings sort before Latin names, and Latin names sort by family then given
		// name, so ADAMSMARY comes before SMITHJOHN.
		assertEquals(Arrays.asList("田中太郎", "Mary Adams", "John Smith"), names(list));
		// Row 2 is John Smith; the detail intent must carry that row's contactUri under the "URI"
		// extra.
		shadowOf(list).performItemClick(2);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((Contact) list.getAdapter().getItem(2)).contactUri, detail.getStringExtra("URI"));
	}

	@Test
	public void searchBarFiltersShowsNotFoundAndClearsToAll() throws Exception {
		addThree();
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(MainActivity.MENU_SEARCH);
		View root = main.searchFragment.getView();
		assertTrue(main.searchFragment.isSearchLayoutVisible());
		// "smi" matches only Smith, "たな" matches the reading of 田中, and "zzz" matches nothing,
		// which shows the not-found text.
		type(root, "smi");
		ListView list = main.searchFragment.getListView();
		assertEquals(Arrays.asList("John Smith"), names(list));
		type(root, "たな");
		assertEquals(Arrays.asList("田中太郎"), names(list));
		type(root, "zzz");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.notFoundText).getVisibility());
		// The delete button clears the keyword, which brings back all three rows and hides the
		// not-found text again.
		root.findViewById(R.id.delete).performClick();
		idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, root.findViewById(R.id.notFoundText).getVisibility());

		// A contact added while the bar is filtered reloads the tab, which stays filtered.
		type(root, "smi");
		// Ann Brown does not contain "smi", so after the reload the filtered list still holds only
		// John Smith.
		addContact("Brown", "Ann", null, null, null, false);
		idle();
		assertEquals(Arrays.asList("John Smith"), names(list));
	}

	@Test
	public void t9SearchMatchesTheDigitsOfTheNames() throws Exception {
		addThree();
		// commit() writes the preference at once, so MainActivity reads T9 mode when it is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("searchFunctionT9", true).commit();
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(MainActivity.MENU_SEARCH);
		// "76484" is the T9 form of Smith, as toT9Digits asserts below; "452" then picks only 田中太郎
		// through its kana reading.
		type(main.searchFragment.getView(), "76484");
		assertEquals(Arrays.asList("John Smith"), names(main.searchFragment.getListView()));
		type(main.searchFragment.getView(), "452");
		assertEquals(Arrays.asList("田中太郎"), names(main.searchFragment.getListView()));
	}

	@Test
	public void deleteModeDeletesTheTickedContacts() throws Exception {
		addThree();
		MainActivity main = openMain();
		// The first click on item 13 turns on selectMode, row 1 (Mary Adams) is ticked, and the
		// second click, after idle(), deletes her and turns selectMode off.
		shadowOf(main).clickMenuItem(13);
		ListView list = main.searchFragment.getListView();
		shadowOf(list).performItemClick(1);
		shadowOf(main).clickMenuItem(13);
		idle();
		assertEquals(Arrays.asList("John Smith", "田中太郎"), stored(null));
		assertEquals(Arrays.asList("田中太郎", "John Smith"), names(list));
		assertFalse(main.searchFragment.selectMode);
	}

	@Test
	public void contactListTabShowsTheContacts() throws Exception {
		addThree();
		MainActivity main = openMain();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(ContactUtils.findTabIndex(main.tabOrder, 2));
		idle();
		assertTrue(main.contactListFragment.getUserVisibleHint());
		assertEquals(Arrays.asList("田中太郎", "Mary Adams", "John Smith"), names(main.contactListFragment.getListView()));
	}

	@Test
	public void contactListClearsFavouritesAndSendsGroupMailAndSms() throws Exception {
		addThree();
		MainActivity main = openMain();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(ContactUtils.findTabIndex(main.tabOrder, 2));
		idle();
		// Item 1 builds a SENDTO intent whose addresses follow the list order: 田中, Mary, then
		// John.
		shadowOf(main).clickMenuItem(1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {"taro@example.com", "mary@example.com", "john@example.com"},
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Item 5 joins the numbers with ';' in list order and skips Mary, who has no number.
		shadowOf(main).clickMenuItem(5);
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto", sms.getData().getScheme());
		assertEquals("0333334444;0311112222", sms.getData().getSchemeSpecificPart());
		// After clearing favourites, no contact is left with STARRED=1, although John Smith
		// started starred.
		shadowOf(main).clickMenuItem(MainActivity.MENU_CLEAR_STARRED);
		idle();
		assertTrue(stored(ContactsContract.Contacts.STARRED + "=1").isEmpty());
	}

	@Test
	public void bulkDeleteFiltersByKeywordAndDeletesTheTicked() throws Exception {
		addThree();
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(MainActivity.MENU_DELETE_CONTACTS);
		// The started intent is passed to the new activity so it receives the same action and
		// extras that MainActivity set.
		Activity delete = Robolectric.buildActivity(DeleteContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		View root = delete.findViewById(R.id.baseLayout);
		// "ada" leaves only Mary Adams at row 0; ticking her and pressing OK deletes her and
		// finishes the activity.
		type(root, "ada");
		ListView list = (ListView) root.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Mary Adams"), names(list));
		shadowOf(list).performItemClick(0);
		root.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(delete.isFinishing());
		assertEquals(Arrays.asList("John Smith", "田中太郎"), stored(null));
	}

	@Test
	public void aTickCancelledInBulkDeleteIsGoneFromTheNextTickList() throws Exception {
		addThree();
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(MainActivity.MENU_DELETE_CONTACTS);
		Activity delete = Robolectric.buildActivity(DeleteContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		// The tick is made and then cancelled; in MainActivity's select mode, row 0 must then be
		// unticked.
		shadowOf((ListView) delete.findViewById(android.R.id.list)).performItemClick(0);
		delete.findViewById(R.id.cancel).performClick();
		shadowOf(main).clickMenuItem(13);
		assertFalse(((Contact) main.searchFragment.getListView().getAdapter().getItem(0)).checked);
		// Nothing is ticked, so the second click deletes nothing and all three contacts remain in
		// id order.
		shadowOf(main).clickMenuItem(13);
		idle();
		assertEquals(Arrays.asList("John Smith", "田中太郎", "Mary Adams"), stored(null));
	}

	@Test
	public void addFavouritesWritesTheChangedTicks() throws Exception {
		addThree();
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(MainActivity.MENU_ADD_STARRED);
		Activity add = Robolectric.buildActivity(GroupMemberAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		ListView list = (ListView) add.findViewById(android.R.id.list);
		// The count in the OK label starts at 1 because John Smith, at row 2, is already starred
		// and so arrives ticked.
		assertEquals("OK(1)", ((TextView) add.findViewById(R.id.ok)).getText().toString());
		assertTrue(((Contact) list.getAdapter().getItem(2)).checked);
		// Unticks John Smith at row 2 and ticks Mary Adams at row 1; OK writes both changes,
		// leaving Mary as the only favourite.
		shadowOf(list).performItemClick(2);
		shadowOf(list).performItemClick(1);
		add.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(add.isFinishing());
		assertEquals(Arrays.asList("Mary Adams"), stored(ContactsContract.Contacts.STARRED + "=1"));
	}

	@Test
	public void sideIndexMovesTheListToTheFirstRowOfALetter() throws Exception {
		// One contact per letter, Aox to Zox, each displayed as "Ann" plus the family name, so
		// every index letter has a first row.
		for (char c = 'A'; c <= 'Z'; c++) {
			addContact(c + "ox", "Ann", null, null, null, false);
		}
		MainActivity main = openMain();
		ListView list = main.searchFragment.getListView();
		// A finger on the screen puts the window in touch mode, as the window's root does on a touch.
		ReflectionHelpers.callInstanceMethod(list.getRootView().getParent(), "ensureTouchMode",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		idle();
		// Touch coordinates are given in dp times density so they land on the index bar at any
		// screen density.
		float density = list.getResources().getDisplayMetrics().density;
		// The bar's 27 rows ("#A-Z") share its height less two paddings of 10 dp at each end.
		float row = (list.getHeight() - 40 * density) / 27;
		// 25 dp in from the right edge puts x inside the index bar rather than over the list rows.
		float x = list.getWidth() - 25 * density;
		// '#' takes row 0, so M is row 13, and the extra 0.5 aims at the row's centre; with
		// density 1 and height 580, row is 20 and y is 20 + 20 × 13.5 = 290.
		float y = 20 * density + row * ('M' - 'A' + 1.5f);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals("Ann Mox", ((Contact) list.getAdapter().getItem(list.getFirstVisiblePosition())).displayName);
	}

	@Test
	public void japaneseIndexDrawsTheSecondCharactersOfARowWithMoreThanTwelve() throws Exception {
		// Fourteen readings あい to あそ all fall under the あ row, more than the twelve in the test's
		// name.
		for (char c : "いうえおかきくけこさしすせそ".toCharArray()) {
			addContact("阿", null, "あ" + c, null, null, false);
		}
		((ContactsApplication) RuntimeEnvironment.getApplication()).locale = "ja";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dispSecondIndex", true).commit();
		MainActivity main = openMain();
		ListView list = main.searchFragment.getListView();
		float density = list.getResources().getDisplayMetrics().density;
		float x = list.getWidth() - 20 * density;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 25 * density, 0));
		// Drawing into a bitmap runs the list's draw pass while the finger is still down, which is
		// where the second characters are drawn.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals("阿", ((Contact) list.getAdapter().getItem(list.getFirstVisiblePosition())).displayName);
	}

	@Test
	public void contactsSortJapaneseThenOtherThenLatinAndIndexTheirHeads() throws Exception {
		addContact("Brown", "Bob", null, null, null, false);
		addContact("佐藤", "花子", "さとう", null, null, false);
		// A name with no reading and no letter lands in the other group, between the Japanese and
		// Latin groups.
		addContact("123", null, null, null, null, false);
		addContact("Baker", "Al", null, null, null, false);
		addContact("伊藤", "一", "いとう", null, null, false);
		Map<String, Object> map = ContactUtils.getContacts(RuntimeEnvironment.getApplication(), true, false, 0, false, null);
		List<Contact> contacts = (List<Contact>) map.get("DATA");
		List<String> keys = new ArrayList<>();
		for (Contact contact : contacts) {
			keys.add(contact.sortKey);
		}
		// Japanese sort keys are the readings, and Latin keys are family plus given name in upper
		// case, for example BAKERAL before BROWNBOB.
		assertEquals(Arrays.asList("いとう", "さとう", "123", "BAKERAL", "BROWNBOB"), keys);
		assertEquals(2, map.get("J_LIST_SIZE"));
		assertEquals(1, map.get("O_LIST_SIZE"));
		// The sizes 2 and 1 are the Japanese and other group counts; the Latin group starts at
		// position 3.
		Map<String, Integer> heads = ContactUtils.createIndexMapWithSizes(RuntimeEnvironment.getApplication(), contacts, 2, 1);
		assertEquals(0, (int) heads.get("あ"));
		assertEquals(1, (int) heads.get("さ"));
		assertEquals(2, (int) heads.get("他"));
		assertEquals(3, (int) heads.get("英"));
		assertEquals(3, (int) heads.get("B"));
		assertEquals(0, (int) heads.get("#"));
		// No reading starts in the か row, so that head has no entry instead of pointing at a later
		// row.
		assertEquals(null, heads.get("か"));
		Map<String, Integer> seconds = ContactUtils.createExtraIndexMap(RuntimeEnvironment.getApplication(), contacts);
		// The extra map keys by the first kana itself (い for いとう), where the head map uses the
		// kana row (あ).
		assertEquals(0, (int) seconds.get("い"));
		assertEquals(2, (int) seconds.get("他"));
		assertEquals(3, (int) seconds.get("B"));
	}

	@Test
	public void filterMatchesAtTheStartOrAnywhereInTheChosenFields() throws Exception {
		addThree();
		List<Contact> all = (List<Contact>) ContactUtils.getContacts(RuntimeEnvironment.getApplication(), true, false, 0, false, null).get("DATA");
		// Mode "0" matches anywhere, so "mith" hits Smith; mode "1" matches only at the start, yet
		// "JOHN" still matches regardless of case.
		assertEquals(1, ContactUtils.filterContacts(all, "mith", "0", true, true, true, true, true).size());
		assertEquals(0, ContactUtils.filterContacts(all, "mith", "1", true, true, true, true, true).size());
		assertEquals(1, ContactUtils.filterContacts(all, "JOHN", "1", true, true, true, true, true).size());
		// Only the third field flag is on, and the hyphen in "03-1111" is ignored against
		// 0311112222; turning that flag off finds nothing.
		assertEquals("John Smith", ContactUtils.filterContacts(all, "03-1111", "1", false, false, true, false, false).get(0).displayName);
		assertEquals(0, ContactUtils.filterContacts(all, "03-1111", "1", true, true, false, true, true).size());
		assertEquals("Mary Adams", ContactUtils.filterContacts(all, "mary@", "0", false, false, false, true, false).get(0).displayName);
		// With only the second flag on, the katakana keyword タナカ matches the hiragana reading たなか.
		assertEquals(1, ContactUtils.filterContacts(all, "タナカ", "1", false, true, false, false, false).size());
		assertEquals("76484", ContactUtils.toT9Digits("Smith"));
		assertEquals("4520", ContactUtils.toT9Digits("ダナカン"));
		assertFalse(ContactUtils.isT9Keyword("田中"));
	}

	@Test
	public void pickingAContactWithoutANumberForTheBlockListIsRefused() throws Exception {
		// Mary Adams has an email but no phone number, which the block-list picker refuses.
		addContact("Adams", "Mary", null, null, "mary@example.com", false);
		Activity picker = Robolectric.buildActivity(ContactPickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactPickerActivity.class).setAction("pickBlockCallNumber")).setup().get();
		idle();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		// Clicking her row shows the no-number toast and keeps the picker open instead of
		// returning a result.
		assertEquals(picker.getString(R.string.noPhoneNumberMess), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
	}
}
