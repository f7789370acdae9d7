package jp.com.quavetia.contactsxpro.model;

import java.util.List;

/**
 * Pairs a title with its contacts; both start null.
 */
public final class ContactGroup {
	public String title = null;
	public List<Contact> contacts = null;
	
}
