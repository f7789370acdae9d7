package jp.com.quavetia.contactsxpro;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

import provider.DeviceContactsProvider;

/**
 * Test support, not a test: registers the stand-in for the device's contacts and call-log providers
 * (stubs/provider/DeviceContactsProvider) under both authorities.
 */
public final class TestProviders {

	private TestProviders() {
	}

	/** On the database file that the system property contacts.db names (the start command's). */
	public static void register() {
		Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, CallLog.AUTHORITY);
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
}
