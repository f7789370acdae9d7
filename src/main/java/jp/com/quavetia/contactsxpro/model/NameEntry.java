package jp.com.quavetia.contactsxpro.model;

/**
 * Ringtone row: the ringtone's title and URI, both null until set.
 */
public final class NameEntry {
	public String ringtoneTitle = null;
	public String ringtoneUri = null;
	
}
