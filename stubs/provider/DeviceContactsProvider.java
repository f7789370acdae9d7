/*
 * Stand-in for the device's Contacts Provider (authority com.android.contacts) and call-log provider
 * (authority call_log), which Robolectric lacks. Only the README's start command and the tests register
 * it, with Robolectric.setupContentProvider under both authorities; the app never names it.
 *
 * It keeps its tables in the SQLite file that the system property "contacts.db" names (display photos
 * in the folder beside it, "<file>-photos"). Contacts, Data rows joined with their raw contact and
 * contact, and group counts are views that derive their columns from the stored raw contacts, data,
 * groups and settings, as the real provider derives them; each raw contact makes a contact of its own.
 */
package provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceContactsProvider extends ContentProvider {

	/** The system property that names the database file. */
	public static final String DATABASE_PROPERTY = "contacts.db";

	/** Both authorities share one open database per file. */
	private static SQLiteDatabase database;
	private static String databasePath;

	private static final Pattern RAW_CONTACT_IN_LOOKUP_KEY = Pattern.compile("r(\\d+)");

	/** The authorities changed by the write under way on this thread, notified when it ends. */
	private static final ThreadLocal<Set<String>> pendingChanges = new ThreadLocal<>();

	private static String quote(String text) {
		return "'" + text + "'";
	}

	private static final String NAME = quote(StructuredName.CONTENT_ITEM_TYPE);
	private static final String PHONE = quote(Phone.CONTENT_ITEM_TYPE);
	private static final String MEMBERSHIP = quote(GroupMembership.CONTENT_ITEM_TYPE);
	private static final String PHOTO = quote(Photo.CONTENT_ITEM_TYPE);
	/** Phonetic family, middle and given name, joined with spaces. */
	private static final String PHONETIC = "LTRIM(IFNULL(' ' || NULLIF(d.data9, ''), '')"
			+ " || IFNULL(' ' || NULLIF(d.data8, ''), '') || IFNULL(' ' || NULLIF(d.data7, ''), ''))";

	private static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
					+ " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT)",
			"CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
					+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
					+ " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
					+ " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
			"CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, title TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
					+ " deleted INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS settings (account_name TEXT, account_type TEXT,"
					+ " ungrouped_visible INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS photo_files (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
			"CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
					+ " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER,"
					+ " name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER, lookup_uri TEXT)",
			"CREATE INDEX IF NOT EXISTS data_raw_contact ON data (raw_contact_id)",
			"CREATE INDEX IF NOT EXISTS raw_contacts_contact ON raw_contacts (contact_id)",
			// A raw contact inserted without a contact makes a contact of its own.
			"CREATE TRIGGER IF NOT EXISTS raw_contacts_new_contact AFTER INSERT ON raw_contacts"
					+ " WHEN new.contact_id IS NULL BEGIN"
					+ " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
			// The views are derived, so they are made anew on each start.
			"DROP VIEW IF EXISTS view_data",
			"DROP VIEW IF EXISTS view_contacts",
			"DROP VIEW IF EXISTS view_names",
			"DROP VIEW IF EXISTS view_groups_summary",
			// Each row that can name a contact, ranked as the real provider ranks display-name sources.
			"CREATE VIEW view_names AS SELECT r.contact_id AS contact_id, r._id AS raw_contact_id, d._id AS data_id,"
					+ " CASE d.mimetype WHEN " + NAME + " THEN (CASE WHEN NULLIF(d.data1, '') IS NULL THEN 37 ELSE 40 END)"
					+ " WHEN " + quote(Nickname.CONTENT_ITEM_TYPE) + " THEN 35"
					+ " WHEN " + quote(Organization.CONTENT_ITEM_TYPE) + " THEN 30"
					+ " WHEN " + PHONE + " THEN 20 ELSE 10 END AS source,"
					+ " CASE d.mimetype WHEN " + NAME + " THEN COALESCE(NULLIF(d.data1, ''), NULLIF(" + PHONETIC + ", ''))"
					+ " WHEN " + quote(Organization.CONTENT_ITEM_TYPE) + " THEN COALESCE(NULLIF(d.data1, ''), NULLIF(d.data4, ''))"
					+ " ELSE NULLIF(d.data1, '') END AS name,"
					+ " CASE d.mimetype WHEN " + NAME + " THEN NULLIF(" + PHONETIC + ", '') END AS phonetic_name"
					+ " FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype IN ("
					+ NAME + ", " + quote(Nickname.CONTENT_ITEM_TYPE) + ", " + quote(Organization.CONTENT_ITEM_TYPE) + ", "
					+ PHONE + ", " + quote(Email.CONTENT_ITEM_TYPE) + ")",
			"CREATE VIEW view_contacts AS SELECT c.contact_id AS _id,"
					+ " (SELECT n.name FROM view_names n WHERE n.contact_id = c.contact_id AND n.name IS NOT NULL"
					+ " ORDER BY n.source DESC, n.raw_contact_id, n.data_id LIMIT 1) AS display_name,"
					+ " (SELECT n.phonetic_name FROM view_names n WHERE n.contact_id = c.contact_id"
					+ " AND n.phonetic_name IS NOT NULL ORDER BY n.raw_contact_id, n.data_id LIMIT 1) AS phonetic_name,"
					+ " c.lookup AS lookup, c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
					+ " p._id AS photo_id, p.data14 AS photo_file_id,"
					+ " CASE WHEN p.data14 IS NOT NULL THEN '" + ContactsContract.DisplayPhoto.CONTENT_URI + "/' || p.data14"
					+ " WHEN p._id IS NOT NULL THEN '" + Contacts.CONTENT_URI + "/' || c.contact_id || '/photo' END AS photo_uri,"
					+ " CASE WHEN p._id IS NOT NULL THEN '" + Contacts.CONTENT_URI + "/' || c.contact_id || '/photo' END"
					+ " AS photo_thumb_uri,"
					+ " EXISTS (SELECT 1 FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id"
					+ " WHERE r.contact_id = c.contact_id AND r.deleted = 0 AND d.mimetype = " + PHONE + ") AS has_phone_number,"
					// Visible: a local raw contact; one in no group when its account shows ungrouped
					// contacts; or one in a visible group.
					+ " (SELECT MAX(CASE WHEN r.account_name IS NULL AND r.account_type IS NULL THEN 1"
					+ " WHEN NOT EXISTS (SELECT 1 FROM data m WHERE m.raw_contact_id = r._id AND m.mimetype = " + MEMBERSHIP + ")"
					+ " THEN IFNULL((SELECT MAX(s.ungrouped_visible) FROM settings s WHERE s.account_name IS r.account_name"
					+ " AND s.account_type IS r.account_type), 0)"
					+ " ELSE IFNULL((SELECT MAX(g.group_visible) FROM data m JOIN groups g ON g._id = m.data1"
					+ " WHERE m.raw_contact_id = r._id AND m.mimetype = " + MEMBERSHIP + " AND g.deleted = 0), 0) END)"
					+ " FROM raw_contacts r WHERE r.contact_id = c.contact_id AND r.deleted = 0) AS in_visible_group"
					+ " FROM (SELECT contact_id, MAX(starred) AS starred, MAX(custom_ringtone) AS custom_ringtone,"
					+ " GROUP_CONCAT('0r' || _id, '.') AS lookup FROM raw_contacts WHERE deleted = 0 GROUP BY contact_id) c"
					+ " LEFT JOIN data p ON p._id = (SELECT d._id FROM raw_contacts r JOIN data d ON d.raw_contact_id = r._id"
					+ " WHERE r.contact_id = c.contact_id AND r.deleted = 0 AND d.mimetype = " + PHOTO
					+ " AND (d.data14 IS NOT NULL OR d.data15 IS NOT NULL) ORDER BY d.is_super_primary DESC, d._id LIMIT 1)",
			"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
					+ " r.account_type AS account_type, c.lookup AS lookup, c.display_name AS display_name,"
					+ " c.phonetic_name AS phonetic_name, c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
					+ " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri,"
					+ " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group"
					+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id",
			"CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT r.contact_id) FROM data m"
					+ " JOIN raw_contacts r ON r._id = m.raw_contact_id WHERE m.mimetype = " + MEMBERSHIP
					+ " AND m.data1 = g._id AND r.deleted = 0) AS summ_count FROM groups g",
	};

	/** The rows a URI names: the view that reads them, the table that stores them and its conditions. */
	private static final class Scope {
		final String view;
		final String table;
		final Uri base;
		String type;
		String where;
		final ArrayList<String> args = new ArrayList<>();
		/** Values that the URI itself gives to an inserted row. */
		final ContentValues fixed = new ContentValues();

		Scope(String view, String table, Uri base, String type) {
			this.view = view;
			this.table = table;
			this.base = base;
			this.type = type;
		}

		Scope item(String condition, String id) {
			type = type.replace("cursor.dir", "cursor.item");
			return and(condition, id);
		}

		Scope and(String condition, String... values) {
			where = where == null ? condition : where + " AND " + condition;
			for (String value : values) {
				args.add(value);
			}
			return this;
		}

		Scope fix(String column, String value) {
			fixed.put(column, value);
			return and(column + " = ?", value);
		}

		String where(String selection) {
			if (TextUtils.isEmpty(selection)) {
				return where;
			}
			return where == null ? selection : where + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			ArrayList<String> all = new ArrayList<>(args);
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					all.add(arg);
				}
			}
			return all.toArray(new String[0]);
		}
	}

	@Override
	public boolean onCreate() {
		String path = System.getProperty(DATABASE_PROPERTY);
		if (path == null) {
			path = getContext().getDatabasePath(DATABASE_PROPERTY).getPath();
		}
		synchronized (DeviceContactsProvider.class) {
			if (database == null || !database.isOpen() || !path.equals(databasePath)) {
				if (database != null) {
					database.close();
				}
				File file = new File(path).getAbsoluteFile();
				file.getParentFile().mkdirs();
				database = SQLiteDatabase.openOrCreateDatabase(file, null);
				databasePath = path;
				database.beginTransaction();
				try {
					for (String statement : SCHEMA) {
						database.execSQL(statement);
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
		return true;
	}

	private Scope scope(Uri uri) {
		List<String> s = uri.getPathSegments();
		int n = s.size();
		String first = n == 0 ? "" : s.get(0);
		if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
			if (first.equals("calls")) {
				return item(new Scope("calls", "calls", Calls.CONTENT_URI, Calls.CONTENT_TYPE), s, 1);
			}
		} else if (first.equals("contacts")) {
			return contacts(uri, s);
		} else if (first.equals("raw_contacts")) {
			if (n == 3 && s.get(2).equals(RawContacts.Data.CONTENT_DIRECTORY)) {
				return data().fix(Data.RAW_CONTACT_ID, s.get(1));
			}
			if (n == 3 && s.get(2).equals(RawContacts.DisplayPhoto.CONTENT_DIRECTORY)) {
				return data().and(Data.RAW_CONTACT_ID + " = ?", s.get(1)).fix(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			}
			return item(new Scope("raw_contacts", "raw_contacts", RawContacts.CONTENT_URI, RawContacts.CONTENT_TYPE), s, 1);
		} else if (first.equals("data")) {
			String kind = n < 2 ? null : s.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE
					: s.get(1).equals("emails") ? Email.CONTENT_ITEM_TYPE
					: s.get(1).equals("postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
			return kind == null ? item(data(), s, 1) : item(data().fix(Data.MIMETYPE, kind), s, 2);
		} else if (first.equals("groups")) {
			return item(new Scope("groups", "groups", Groups.CONTENT_URI, Groups.CONTENT_TYPE), s, 1);
		} else if (first.equals("groups_summary")) {
			return item(new Scope("view_groups_summary", null, Groups.CONTENT_SUMMARY_URI, Groups.CONTENT_TYPE), s, 1);
		} else if (first.equals("settings") && n == 1) {
			return new Scope("settings", "settings", ContactsContract.Settings.CONTENT_URI,
					ContactsContract.Settings.CONTENT_TYPE);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static Scope data() {
		return new Scope("view_data", "data", Data.CONTENT_URI, Data.CONTENT_TYPE);
	}

	/** Adds the row id that follows the given segments, if any. */
	private static Scope item(Scope scope, List<String> segments, int length) {
		if (segments.size() == length + 1 && TextUtils.isDigitsOnly(segments.get(length))) {
			return scope.item("_id = ?", segments.get(length));
		}
		if (segments.size() != length) {
			throw new IllegalArgumentException("Unknown URI " + segments);
		}
		return scope;
	}

	/** contacts, contacts/filter/text, contacts/id, contacts/lookup/key[/id], each of them followed by data or photo. */
	private Scope contacts(Uri uri, List<String> s) {
		Scope contacts = new Scope("view_contacts", "contacts", Contacts.CONTENT_URI, Contacts.CONTENT_TYPE);
		int n = s.size();
		if (n == 1) {
			return contacts;
		}
		if (s.get(1).equals("filter")) {
			if (n > 2 && !s.get(2).isEmpty()) {
				String pattern = "%" + s.get(2) + "%";
				// The device's provider matches the words of a name by their beginnings and also
				// looks at other name sources; this stub matches the text anywhere in display_name
				// or phonetic_name only.
				contacts.and("(display_name LIKE ? OR phonetic_name LIKE ?)", pattern, pattern);
			}
			return contacts;
		}
		String contactId;
		int next;
		if (s.get(1).equals("lookup") && n > 2) {
			boolean withId = n > 3 && TextUtils.isDigitsOnly(s.get(3));
			contactId = String.valueOf(lookupContact(s.get(2), withId ? s.get(3) : null));
			next = withId ? 4 : 3;
		} else if (TextUtils.isDigitsOnly(s.get(1))) {
			contactId = s.get(1);
			next = 2;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (n == next) {
			return contacts.item("_id = ?", contactId);
		}
		if (n == next + 1 && s.get(next).equals(Contacts.Data.CONTENT_DIRECTORY)) {
			return data().and(Data.CONTACT_ID + " = ?", contactId);
		}
		if (n == next + 1 && (s.get(next).equals(Contacts.Photo.CONTENT_DIRECTORY)
				|| s.get(next).equals(Contacts.Photo.DISPLAY_PHOTO))) {
			return data().and(Data.CONTACT_ID + " = ?", contactId).and("_id = photo_id");
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** The contact that holds a raw contact named in the lookup key, else the id that the URI gives. */
	private long lookupContact(String lookupKey, String contactId) {
		Matcher matcher = RAW_CONTACT_IN_LOOKUP_KEY.matcher(lookupKey);
		while (matcher.find()) {
			Long found = first("SELECT contact_id FROM raw_contacts WHERE _id = ? AND deleted = 0", matcher.group(1));
			if (found != null) {
				return found;
			}
		}
		return contactId == null ? -1 : Long.parseLong(contactId);
	}

	private Long first(String sql, String... args) {
		try (Cursor c = database.rawQuery(sql, args)) {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
		}
	}

	private List<String> ids(Scope scope, String selection, String[] selectionArgs) {
		List<String> ids = new ArrayList<>();
		try (Cursor c = database.query(scope.view, new String[] {"_id"}, scope.where(selection),
				scope.args(selectionArgs), null, null, null)) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return ids;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		enforce(uri, false);
		// The device's provider answers this URI with a one-row cursor that holds the largest
		// display-photo and thumbnail sizes; this stub gives null instead.
		if (uri.equals(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI)) {
			// This stand-in keeps photos as they are given and has no size limit to tell.
			return null;
		}
		Scope scope = scope(uri);
		if (sortOrder == null && "calls".equals(scope.table)) {
			sortOrder = Calls.DEFAULT_SORT_ORDER;
		}
		Cursor cursor = database.query(scope.view, projection, scope.where(selection), scope.args(selectionArgs),
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), scope.base);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.get(0).equals("display_photo") || s.get(s.size() - 1).equals(Contacts.Photo.CONTENT_DIRECTORY)
				|| s.get(s.size() - 1).equals(Contacts.Photo.DISPLAY_PHOTO)) {
			return "image/jpeg";
		}
		return scope(uri).type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		enforce(uri, true);
		return write(() -> {
			Scope scope = scope(uri);
			ContentValues row = new ContentValues(values);
			row.putAll(scope.fixed);
			long id;
			if ("data".equals(scope.table)) {
				// The device's provider also splits a display name given alone into its parts;
				// this stub only joins given, middle and family name into a display name when none
				// is given.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
						&& TextUtils.isEmpty(row.getAsString(StructuredName.DISPLAY_NAME))) {
					row.put(StructuredName.DISPLAY_NAME, displayName(row.getAsString(StructuredName.GIVEN_NAME),
							row.getAsString(StructuredName.MIDDLE_NAME), row.getAsString(StructuredName.FAMILY_NAME)));
				}
				id = database.insertOrThrow("data", null, row);
				primary(id, row);
			} else if (scope.table != null && !"contacts".equals(scope.table) && scope.where == null) {
				id = database.insertOrThrow(scope.table, "calls".equals(scope.table) ? "number" : "account_name", row);
			} else {
				throw new UnsupportedOperationException("Cannot insert into " + uri);
			}
			changed(uri);
			return ContentUris.withAppendedId(scope.base, id);
		});
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return write(() -> {
			for (ContentValues row : values) {
				insert(uri, row);
			}
			return values.length;
		});
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		enforce(uri, true);
		return write(() -> {
			Scope scope = scope(uri);
			int count;
			if ("contacts".equals(scope.table)) {
				// A contact's star and ringtone are kept on its raw contacts.
				ContentValues row = new ContentValues();
				// Only the star and the ringtone are carried over. Any other column, such as
				// send-to-voicemail, which the device's provider writes, is dropped here without
				// error, and every matched contact still counts toward the result.
				if (values.containsKey(Contacts.STARRED)) {
					row.put(Contacts.STARRED, isSet(values.get(Contacts.STARRED)) ? 1 : 0);
				}
				if (values.containsKey(Contacts.CUSTOM_RINGTONE)) {
					row.put(Contacts.CUSTOM_RINGTONE, values.getAsString(Contacts.CUSTOM_RINGTONE));
				}
				List<String> ids = ids(scope, selection, selectionArgs);
				for (String id : ids) {
					if (row.size() > 0) {
						database.update("raw_contacts", row, "contact_id = ?", new String[] {id});
					}
				}
				count = ids.size();
			} else if ("data".equals(scope.table)) {
				List<String> ids = ids(scope, selection, selectionArgs);
				for (String id : ids) {
					database.update("data", values, "_id = ?", new String[] {id});
					derive(Long.parseLong(id), values);
				}
				count = ids.size();
			} else if (scope.table != null) {
				count = database.update(scope.table, values, scope.where(selection), scope.args(selectionArgs));
			} else {
				throw new UnsupportedOperationException("Cannot update " + uri);
			}
			if (count > 0) {
				changed(uri);
			}
			return count;
		});
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		enforce(uri, true);
		return write(() -> {
			Scope scope = scope(uri);
			int count;
			if ("contacts".equals(scope.table) || "raw_contacts".equals(scope.table) || "data".equals(scope.table)
					|| "groups".equals(scope.table)) {
				List<String> ids = ids(scope, selection, selectionArgs);
				for (String id : ids) {
					String[] arg = {id};
					if ("contacts".equals(scope.table) || "raw_contacts".equals(scope.table)) {
						String rawContacts = "contacts".equals(scope.table) ? "contact_id = ?" : "_id = ?";
						database.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
								+ rawContacts + ")", arg);
						database.delete("raw_contacts", rawContacts, arg);
					} else {
						// Unless the caller is a sync adapter, the device's provider keeps a
						// deleted group's row and marks it deleted; this stub removes the row
						// outright, along with its memberships.
						if ("groups".equals(scope.table)) {
							// A group takes its memberships with it.
							database.delete("data", "mimetype = ? AND data1 = ?",
									new String[] {GroupMembership.CONTENT_ITEM_TYPE, id});
						}
						database.delete(scope.table, "_id = ?", arg);
					}
				}
				count = ids.size();
			} else if (scope.table != null) {
				count = database.delete(scope.table, scope.where(selection), scope.args(selectionArgs));
			} else {
				throw new UnsupportedOperationException("Cannot delete " + uri);
			}
			if (count > 0) {
				changed(uri);
			}
			return count;
		});
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		Set<String> changes = begin();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			database.setTransactionSuccessful();
			return results;
		} finally {
			end(changes);
		}
	}

	/** Refuses a caller without the contacts or call-log permission, as the device's providers do. */
	private void enforce(Uri uri, boolean write) {
		boolean calls = CallLog.AUTHORITY.equals(uri.getAuthority());
		getContext().enforceCallingOrSelfPermission(calls ? (write ? Manifest.permission.WRITE_CALL_LOG
				: Manifest.permission.READ_CALL_LOG) : write ? Manifest.permission.WRITE_CONTACTS
				: Manifest.permission.READ_CONTACTS, uri.toString());
	}

	/** Runs a write in a transaction; observers hear of it when the outermost write ends. */
	private <T> T write(Supplier<T> work) {
		Set<String> changes = begin();
		try {
			T result = work.get();
			database.setTransactionSuccessful();
			return result;
		} finally {
			end(changes);
		}
	}

	/** Returns the set to notify at the end, or null inside an outer write. */
	private Set<String> begin() {
		Set<String> changes = pendingChanges.get() == null ? new HashSet<>() : null;
		if (changes != null) {
			pendingChanges.set(changes);
		}
		database.beginTransaction();
		return changes;
	}

	private void end(Set<String> changes) {
		database.endTransaction();
		if (changes != null) {
			pendingChanges.remove();
			ContentResolver resolver = getContext().getContentResolver();
			for (String authority : changes) {
				Uri[] uris = CallLog.AUTHORITY.equals(authority) ? new Uri[] {Calls.CONTENT_URI}
						: new Uri[] {Contacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI,
						Groups.CONTENT_URI, Groups.CONTENT_SUMMARY_URI};
				for (Uri uri : uris) {
					resolver.notifyChange(uri, null, false);
				}
			}
		}
	}

	private void changed(Uri uri) {
		pendingChanges.get().add(uri.getAuthority());
	}

	/** After a data row changed: its joined name, a cleared photo and the primary flags of its kind. */
	private void derive(long id, ContentValues values) {
		String[] arg = {String.valueOf(id)};
		if (!values.containsKey(StructuredName.DISPLAY_NAME) && (values.containsKey(StructuredName.GIVEN_NAME)
				|| values.containsKey(StructuredName.MIDDLE_NAME) || values.containsKey(StructuredName.FAMILY_NAME))) {
			try (Cursor c = database.rawQuery("SELECT data2, data5, data3 FROM data WHERE _id = ? AND mimetype = "
					+ NAME, arg)) {
				if (c.moveToFirst()) {
					ContentValues name = new ContentValues();
					name.put(StructuredName.DISPLAY_NAME, displayName(c.getString(0), c.getString(1), c.getString(2)));
					database.update("data", name, "_id = ?", arg);
				}
			}
		}
		if (values.containsKey(Photo.PHOTO) && values.get(Photo.PHOTO) == null) {
			database.execSQL("UPDATE data SET data14 = NULL WHERE _id = ? AND mimetype = " + PHOTO, arg);
		}
		primary(id, values);
	}

	/** A primary row is the only one of its kind in its raw contact; a super-primary one in its contact. */
	private void primary(long id, ContentValues values) {
		String[] arg = {String.valueOf(id)};
		boolean superPrimary = isSet(values.get(Data.IS_SUPER_PRIMARY));
		if (!superPrimary && !isSet(values.get(Data.IS_PRIMARY))) {
			if (values.containsKey(Data.IS_PRIMARY)) {
				database.execSQL("UPDATE data SET is_super_primary = 0 WHERE _id = ?", arg);
			}
			return;
		}
		database.execSQL("UPDATE data SET is_primary = 0, is_super_primary = 0 WHERE _id <> ?1"
				+ " AND mimetype = (SELECT mimetype FROM data WHERE _id = ?1)"
				+ " AND raw_contact_id = (SELECT raw_contact_id FROM data WHERE _id = ?1)", arg);
		if (superPrimary) {
			database.execSQL("UPDATE data SET is_super_primary = 0 WHERE _id <> ?1"
					+ " AND mimetype = (SELECT mimetype FROM data WHERE _id = ?1) AND raw_contact_id IN"
					+ " (SELECT _id FROM raw_contacts WHERE contact_id = (SELECT r.contact_id FROM data d"
					+ " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d._id = ?1))", arg);
			database.execSQL("UPDATE data SET is_primary = 1 WHERE _id = ?", arg);
		}
	}

	private static boolean isSet(Object value) {
		return value != null && !"0".equals(value.toString()) && !"false".equals(value.toString());
	}

	/**
	 * A structured name's display name joined from its parts: given name first with spaces, or for
	 * CJK names family name first, with spaces only in Japanese.
	 */
	static String displayName(String given, String middle, String family) {
		String all = (family == null ? "" : family) + (middle == null ? "" : middle) + (given == null ? "" : given);
		boolean cjk = false;
		boolean kana = false;
		for (int i = 0; i < all.length(); i = all.offsetByCodePoints(i, 1)) {
			Character.UnicodeScript script = Character.UnicodeScript.of(all.codePointAt(i));
			kana |= script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA;
			cjk |= kana || script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HANGUL;
		}
		String[] parts = cjk ? new String[] {family, middle, given} : new String[] {given, middle, family};
		String separator = !cjk || kana || Locale.getDefault().getLanguage().equals("ja") ? " " : "";
		StringBuilder name = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				name.append(name.length() > 0 ? separator : "").append(part);
			}
		}
		return name.length() > 0 ? name.toString() : null;
	}

	/**
	 * Photos: display_photo/id; contacts/.../photo (the thumbnail) and contacts/.../display_photo;
	 * raw_contacts/id/display_photo, which opened for writing becomes the raw contact's photo.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> s = uri.getPathSegments();
		int flags = ParcelFileDescriptor.parseMode(mode);
		enforce(uri, mode.contains("w"));
		if (s.size() == 2 && s.get(0).equals("display_photo") && TextUtils.isDigitsOnly(s.get(1))) {
			return ParcelFileDescriptor.open(photoFile(s.get(1)), flags);
		}
		if (!ContactsContract.AUTHORITY.equals(uri.getAuthority()) || s.size() < 3) {
			throw new FileNotFoundException(uri.toString());
		}
		Scope scope = scope(uri);
		boolean thumbnail = s.get(s.size() - 1).equals(Contacts.Photo.CONTENT_DIRECTORY);
		if (!thumbnail && !s.get(s.size() - 1).equals(Contacts.Photo.DISPLAY_PHOTO)) {
			throw new FileNotFoundException(uri.toString());
		}
		if (mode.contains("w") && s.get(0).equals("raw_contacts")) {
			return ParcelFileDescriptor.open(photoFile(newDisplayPhoto(uri, s.get(1))), flags);
		}
		try (Cursor c = database.query(scope.view, new String[] {Photo.PHOTO_FILE_ID, Photo.PHOTO}, scope.where(null),
				scope.args(null), null, null, "is_super_primary DESC, _id")) {
			if (c.moveToFirst() && thumbnail && c.getBlob(1) != null) {
				File file = File.createTempFile("thumbnail", null);
				file.deleteOnExit();
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(c.getBlob(1));
				}
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			if (c.moveToFirst() && !c.isNull(0)) {
				return ParcelFileDescriptor.open(photoFile(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		throw new FileNotFoundException(uri.toString());
	}

	/** Gives the raw contact's photo row a new photo file and returns its id. */
	private String newDisplayPhoto(Uri uri, String rawContactId) throws FileNotFoundException {
		if (first("SELECT _id FROM raw_contacts WHERE _id = ?", rawContactId) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return write(() -> {
			long fileId = database.insertOrThrow("photo_files", "_id", new ContentValues());
			ContentValues row = new ContentValues();
			row.put(Photo.PHOTO_FILE_ID, fileId);
			// The device's provider makes the thumbnail from the written photo once the file is
			// closed; this stub leaves the thumbnail null, so the contact's photo URI then serves
			// the display photo file as it was written.
			row.putNull(Photo.PHOTO);
			Long photoId = first("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = " + PHOTO
					+ " ORDER BY is_super_primary DESC, _id LIMIT 1", rawContactId);
			if (photoId != null) {
				database.update("data", row, "_id = ?", new String[] {String.valueOf(photoId)});
			} else {
				row.put(Data.RAW_CONTACT_ID, rawContactId);
				row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				row.put(Data.IS_SUPER_PRIMARY, 1);
				primary(database.insertOrThrow("data", null, row), row);
			}
			changed(uri);
			return String.valueOf(fileId);
		});
	}

	private static File photoFile(String fileId) {
		File folder = new File(databasePath + "-photos");
		folder.mkdirs();
		return new File(folder, fileId);
	}
}
