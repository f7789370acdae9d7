package jp.com.quavetia.contactsxpro;

import android.Manifest;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import provider.DeviceContactsProvider;

/**
 * Test support, not a test: registers the stand-in for the device's contacts and call-log providers
 * (stubs/provider/DeviceContactsProvider) under both authorities, and reads back what was stored.
 */
public final class TestProviders {

	private TestProviders() {
	}

	/** The contacts, call-log and phone permissions that MainActivity asks for, in its order. */
	static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE};

	/**
	 * On the database file that the system property contacts.db names (the start command's). The
	 * contacts, call-log and phone permissions are granted, as the user grants them at the first start.
	 */
	public static void register() {
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, CallLog.AUTHORITY);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	/** On a fresh, empty database file under target/, for one test. */
	public static File registerFresh() throws IOException {
		File file = File.createTempFile("contacts", ".db", new File("target"));
		file.delete();
		file.deleteOnExit();
		String previous = System.getProperty(DeviceContactsProvider.DATABASE_PROPERTY);
		System.setProperty(DeviceContactsProvider.DATABASE_PROPERTY, file.getPath());
		try {
			register();
		} finally {
			if (previous == null) {
				System.clearProperty(DeviceContactsProvider.DATABASE_PROPERTY);
			} else {
				System.setProperty(DeviceContactsProvider.DATABASE_PROPERTY, previous);
			}
		}
		return file;
	}

	/** The stored values of one column of one kind of data row, in row order. */
	public static List<String> stored(String mimeType, String column) {
		List<String> values = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
				new String[] {column}, Data.MIMETYPE + " = ?", new String[] {mimeType}, Data._ID)) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}
}
