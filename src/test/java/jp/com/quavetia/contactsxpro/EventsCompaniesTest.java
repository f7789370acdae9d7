/*
 * Seeds contacts into the contacts provider, one batch each, then starts MainActivity under
 * Robolectric and turns to the events or companies tab. The tests check what those lists show, how
 * a typed keyword filters them, and which screen a tap starts. Every UI step is followed by an
 * idle of the main looper. Loads that finish later are awaited through waitFor, and a fragment
 * counts as loaded once its progress header is gone. The company tests chain screens: openCompany
 * captures the intent the companies tab starts, and openMembers builds OrganiListMemberActivity
 * from that very intent, so the member checks run on the data the tab handed over.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.ContactEntry;
import jp.com.quavetia.contactsxpro.model.ContactItem;

/**
 * The events tab, the companies tab and a company's members, run from MainActivity on contacts
 * held by the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsCompaniesTest {

	/**
	 * These are tab ids, not pager positions; openTab looks each one up in MainActivity.tabOrder
	 * to find the page that shows it.
	 */
	private static final int EVENTS_TAB = 4;
	private static final int COMPANIES_TAB = 5;

	/**
	 * Runs before every test, ahead of the contacts that the test then adds through addContact or
	 * addStaff.
	 */
	@Before
	public void setUp() throws Exception {
		TestProviders.registerFresh();
	}

	/** One local contact with a name, and an event, a company and an e-mail where given. */
	private static void addContact(String name, String phoneticFamily, String eventDate, int eventType,
			String company, String department, String email) throws Exception {
		// All inserts share one batch so the data rows can point at the raw contact by back
		// reference; the raw contact must stay at index 0, the index every withValueBackReference
		// below names.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// Both account columns are null, so the raw contact is tied to no account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.ACCOUNT_TYPE, null).build());
		// The structured name is always written; a null phoneticFamily still puts the column, only
		// with a null value.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
				.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamily).build());
		// eventType is read only when a date is given, so callers without an event pass 0.
		if (eventDate != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, eventDate)
					.withValue(Event.TYPE, eventType).build());
		}
		// The department goes in with the company and may be null; without a company, neither is
		// stored.
		if (company != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, company)
					.withValue(Organization.DEPARTMENT, department).build());
		}
		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).build());
		}
		// The whole batch runs against the contacts authority; an operation that fails throws out
		// of this helper and fails the test.
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Runs the main looper until the background loads and tasks have handed on their results. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of an idle plus a 10 ms sleep, about ten seconds. The idle delivers
		// results posted to the main thread, and the sleep gives background work time to post
		// them.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle after the loop so that results posted during the final sleep are delivered
		// before the check; if the condition still fails, the test stops with "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	private static boolean loaded(Fragment fragment) {
		// The header progress view being GONE is the sign that the load has finished; a fragment
		// with no view yet throws here.
		return fragment.getView().findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE;
	}

	/** Starts the app, turns to a tab, and waits until its list has loaded. */
	private static Fragment openTab(int tabId) throws InterruptedException {
		// setup() takes the activity through create, start and resume, so the pager and its
		// adapter exist when it returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = 0;
		// Scans tabOrder for the tab id; an id that is not in it runs off the end of the array and
		// throws.
		while (main.tabOrder[position] != tabId) {
			position++;
		}
		// false turns the page without smooth scrolling, and the idle that follows lets the pager
		// attach the page's fragment before it is read.
		main.viewPager.setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		final Fragment fragment = main.pagerAdapter.getCurrentFragment();
		waitFor(() -> loaded(fragment));
		return fragment;
	}

	private static void type(Fragment fragment, String keyword) {
		((TextView) fragment.getView().findViewById(R.id.keyword)).setText(keyword);
		// The idle lets the keyword's filtering run and the list refresh before the caller reads
		// the adapter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View notFound(Fragment fragment) {
		return fragment.getView().findViewById(R.id.notFoundText);
	}

	private static void click(ListView list, int position) {
		// Builds the row view through the adapter and passes the position for both the position
		// and the id of the click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The display name of the contact that a started intent's "URI" names. */
	private static String contactOf(Intent intent) {
		// Fails unless the intent targets ContactDetailActivity; only after that is its "URI"
		// extra queried.
		assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse(intent.getStringExtra("URI")), new String[] {Contacts.DISPLAY_NAME}, null, null, null)) {
			// An empty cursor means the URI names no contact; that fails here as an assertion
			// rather than as a cursor error.
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		}
	}

	private static EventListFragment.EventAdapter events(Fragment fragment) {
		return (EventListFragment.EventAdapter) ((ListView) fragment.getView().findViewById(R.id.listView1)).getAdapter();
	}

	private static List<String> names(List<ContactItem> items) {
		List<String> names = new ArrayList<>();
		for (ContactItem item : items) {
			// Header rows carry a date and no name, so they appear as "[date]"; for example, the
			// April 15 header reads "[04-15]".
			names.add(item.isHeader ? "[" + item.date + "]" : item.displayName);
		}
		return names;
	}

	@Test
	public void eventsListByMonthDayUnderHeadersAndFilterByKeyword() throws Exception {
		// The dates are added out of calendar order and in different years, and Dave's "--04-15"
		// has no year at all.
		addContact("Carol", null, "1985-12-01", Event.TYPE_BIRTHDAY, null, null, null);
		addContact("Alice", null, "1990-04-15", Event.TYPE_BIRTHDAY, null, null, null);
		addContact("Bob", null, "2001-04-15", Event.TYPE_ANNIVERSARY, null, null, null);
		addContact("Dave", null, "--04-15", Event.TYPE_BIRTHDAY, null, null, null);
		Fragment fragment = openTab(EVENTS_TAB);
		EventListFragment.EventAdapter adapter = events(fragment);

		// Rows are grouped by month and day whatever the year: the three April 15 events share one
		// header, in name order, ahead of December 1. The full count is six, four events plus two
		// headers.
		assertEquals("[[04-15], Alice, Bob, Dave, [12-01], Carol]", names(adapter.items).toString());
		// Position 0 is the April 15 header, shown as "15 Apr."; position 2 is Bob's row, whose
		// type reads as an anniversary.
		View header = adapter.getView(0, null, null);
		assertEquals("15 Apr.", ((TextView) header.findViewById(R.id.dateTitle)).getText().toString());
		View row = adapter.getView(2, null, null);
		assertEquals("Anniversary", ((TextView) row.findViewById(R.id.type)).getText().toString());

		// A keyword also matches the event type's label, and filtered results come back without
		// header rows.
		type(fragment, "anniv");
		assertEquals("[Bob]", names(adapter.items).toString());
		assertEquals(View.GONE, notFound(fragment).getVisibility());
		// "1201" picks Carol, whose event falls on December 1, so the keyword is matched against
		// the month and day digits.
		type(fragment, "1201");
		assertEquals("[Carol]", names(adapter.items).toString());

		type(fragment, "zzz");
		assertEquals(0, adapter.getCount());
		assertEquals(View.VISIBLE, notFound(fragment).getVisibility());
		// Clearing the keyword with the delete button brings back all six rows, headers included,
		// and hides the not-found text again.
		fragment.getView().findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, adapter.getCount());
		assertEquals(View.GONE, notFound(fragment).getVisibility());
	}

	@Test
	public void eventFilterRanksMatchesByPositionAndNameBeforeType() throws Exception {
		addContact("Xavier Bi", null, "1990-01-01", Event.TYPE_OTHER, null, null, null);
		addContact("Bill", null, "1990-02-02", Event.TYPE_OTHER, null, null, null);
		addContact("Zed", null, "1990-03-03", Event.TYPE_BIRTHDAY, null, null, null);
		Fragment fragment = openTab(EVENTS_TAB);

		type(fragment, "bi");
		// Bill matches its name at 0, Xavier Bi at 7, Zed only its type (Birthday) at 0.
		assertEquals("[Bill, Zed, Xavier Bi]", names(events(fragment).items).toString());
	}

	@Test
	public void noEventsShowsTheNoEventsText() throws Exception {
		addContact("Alice", null, null, 0, "Acme", null, null);
		// The fragment that openTab returns gives back, through getActivity, the MainActivity that
		// openTab created.
		MainActivity main = (MainActivity) openTab(EVENTS_TAB).getActivity();
		int events = main.viewPager.getCurrentItem();
		// Turns to the first page and back to the events page, then waits on the fragment the
		// pager holds now rather than the one openTab returned.
		main.viewPager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		main.viewPager.setCurrentItem(events, false);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = main.pagerAdapter.getCurrentFragment();
		waitFor(() -> loaded(fragment));

		// Alice has a company but no event, so the events list is empty and the events-specific
		// not-found text shows.
		assertEquals(View.VISIBLE, notFound(fragment).getVisibility());
		assertEquals(fragment.getString(R.string.notFoundEventText), ((TextView) notFound(fragment)).getText().toString());
	}

	@Test
	public void tappingAnEventOpensItsContact() throws Exception {
		addContact("Alice", null, "1990-04-15", Event.TYPE_BIRTHDAY, null, null, null);
		Fragment fragment = openTab(EVENTS_TAB);
		ListView list = (ListView) fragment.getView().findViewById(R.id.listView1);

		// Row 0 is the date header: tapping it starts nothing, so the next started activity is
		// null.
		click(list, 0);
		assertEquals(null, shadowOf(fragment.getActivity()).getNextStartedActivity());
		click(list, 1);
		assertEquals("Alice", contactOf(shadowOf(fragment.getActivity()).getNextStartedActivity()));
	}

	private static OrganiListFragment.ContactAdapter companies(Fragment fragment) {
		// The companies tab is a list fragment, so its adapter comes from getListAdapter rather
		// than from a view lookup.
		return (OrganiListFragment.ContactAdapter) ((OrganiListFragment) fragment).getListAdapter();
	}

	private static List<String> companyNames(List<ContactEntry> entries) {
		List<String> names = new ArrayList<>();
		for (ContactEntry entry : entries) {
			// Each entry reads as the company followed by its member count, so a company with
			// three members shows as name(3).
			names.add(entry.company + "(" + entry.contacts.size() + ")");
		}
		return names;
	}

	private static void addStaff() throws Exception {
		// Three members of one company in two departments, each with a kana reading, and one
		// member of a second company; the second member added has no address, which the mail test
		// relies on.
		addContact("Yamada Taro", "やまだ", null, 0, "Beta Corp", "Sales", "taro@beta.example");
		addContact("Suzuki Ken", "すずき", null, 0, "Beta Corp", "Research", null);
		addContact("Aoki Mai", "あおき", null, 0, "Beta Corp", "Sales", "mai@beta.example");
		addContact("Carol", null, null, 0, "Acme", "Board", "carol@acme.example");
	}

	@Test
	public void companiesListWithMemberCountsAndIndexAndFilterByKeyword() throws Exception {
		addStaff();
		final Fragment fragment = openTab(COMPANIES_TAB);
		final OrganiListFragment.ContactAdapter adapter = companies(fragment);

		// Companies come out in name order, each with its member count.
		assertEquals("[Acme(1), Beta Corp(3)]", companyNames(adapter.contacts).toString());
		View row = adapter.getView(1, null, null);
		assertEquals("(3)", ((TextView) row.findViewById(R.id.count)).getText().toString());
		// The section index is filled after the list, so the test waits for sectionPositions
		// before asking for positions.
		waitFor(() -> ((OrganiListFragment) fragment).sectionPositions != null);
		// 'B' is at index 2 of the index string and maps to list position 1, the second company;
		// 'C' at index 3 has no company and gives -1.
		assertEquals(1, adapter.getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('B')));
		assertEquals(-1, adapter.getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('C')));

		type(fragment, "corp");
		assertEquals("[Beta Corp(3)]", companyNames(adapter.contacts).toString());
		// matchStart is where the keyword was found in the company name. The first word and its
		// space take indices 0 to 4, so the match begins at 5, with case ignored.
		assertEquals(5, adapter.contacts.get(0).matchStart);
		type(fragment, "zzz");
		assertEquals(0, adapter.getCount());
		assertEquals(View.VISIBLE, notFound(fragment).getVisibility());
	}

	/** Q2: taps a company in the companies tab and returns the intent the app starts. */
	private static Intent openCompany(String company) throws Exception {
		Fragment fragment = openTab(COMPANIES_TAB);
		OrganiListFragment.ContactAdapter adapter = companies(fragment);
		int position = 0;
		// Walks the adapter's entries until the company matches; an unknown name runs past the end
		// and throws.
		while (!company.equals(adapter.contacts.get(position).company)) {
			position++;
		}
		click(((OrganiListFragment) fragment).getListView(), position);
		return shadowOf(fragment.getActivity()).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tappingACompanyOpensItsMembers() throws Exception {
		addStaff();
		Intent intent = openCompany("Beta Corp");

		// The member list travels inside the intent as a serialized list, together with the
		// company name.
		assertEquals(OrganiListMemberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Beta Corp", intent.getStringExtra("COMPANY_NAME"));
		List<String> members = new ArrayList<>();
		for (Contact2 member : (ArrayList<Contact2>) intent.getSerializableExtra("NAME_BEAN_LIST")) {
			members.add(member.displayName + "/" + member.phoneticFamilyName + "/" + member.department);
		}
		// The members arrive in the order they were added, not sorted; sorting by reading happens
		// on the members screen, as the next test shows.
		assertEquals("[Yamada Taro/やまだ/Sales, Suzuki Ken/すずき/Research, Aoki Mai/あおき/Sales]", members.toString());
	}

	/** The members screen as the companies tab opens it, once its sort task has filled the list. */
	private static OrganiMemberListFragment openMembers(String company) throws Exception {
		// Builds the members activity from the exact intent the companies tab started, so it
		// receives the same extras.
		Activity activity = Robolectric.buildActivity(OrganiListMemberActivity.class, openCompany(company)).setup().get();
		// The members fragment is found in the activity's content container.
		final OrganiMemberListFragment fragment = (OrganiMemberListFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content);
		waitFor(() -> loaded(fragment));
		return fragment;
	}

	private static List<String> memberNames(Adapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Contact2) adapter.getItem(i)).displayName);
		}
		return names;
	}

	@Test
	public void membersListSortedByReadingAndSearchByNameReadingAndDepartment() throws Exception {
		addStaff();
		OrganiMemberListFragment fragment = openMembers("Beta Corp");
		Adapter adapter = fragment.getListAdapter();

		// The action bar title is the company name carried in the intent.
		assertEquals("Beta Corp", ((OrganiListMemberActivity) fragment.getActivity()).getSupportActionBar().getTitle());
		// Sorted by the kana readings あおき, すずき and やまだ, which here agree with the Latin spelling.
		assertEquals("[Aoki Mai, Suzuki Ken, Yamada Taro]", memberNames(adapter).toString());

		// The keyword is matched against the name, the reading and the department: "ken" hits a
		// name, "やま" hits a reading, and "sales" hits two departments, which stay in sorted order.
		type(fragment, "ken");
		assertEquals("[Suzuki Ken]", memberNames(adapter).toString());
		type(fragment, "やま");
		assertEquals("[Yamada Taro]", memberNames(adapter).toString());
		type(fragment, "sales");
		assertEquals("[Aoki Mai, Yamada Taro]", memberNames(adapter).toString());
		type(fragment, "zzz");
		assertEquals(0, adapter.getCount());
		assertEquals(View.VISIBLE, notFound(fragment).getVisibility());
	}

	@Test
	public void tappingAMemberOpensTheContact() throws Exception {
		addStaff();
		OrganiMemberListFragment fragment = openMembers("Acme");

		// The second company has a single member, so row 0 is that contact.
		click(fragment.getListView(), 0);
		assertEquals("Carol", contactOf(shadowOf(fragment.getActivity()).getNextStartedActivity()));
	}

	@Test
	public void mailToAllMembersLeavesOutMembersWithoutAnAddress() throws Exception {
		addStaff();
		OrganiMemberListFragment fragment = openMembers("Beta Corp");

		// Menu item id 1 starts the mail intent that is checked below.
		shadowOf(fragment.getActivity()).clickMenuItem(1);
		Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:", intent.getDataString());
		// The member without an address is left out, and the two addresses keep the order the
		// members were added in, not the screen's sorted order.
		assertArrayEquals(new String[] {"taro@beta.example", "mai@beta.example"},
				intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
