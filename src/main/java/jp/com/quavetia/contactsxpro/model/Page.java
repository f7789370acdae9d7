package jp.com.quavetia.contactsxpro.model;

import java.util.List;

public final class Page {
	public List<Contact> contacts = null;
	public int offset = 0;
	public int limit = 0;
	
	/**
	 * Stores the given list reference itself, with offset and limit as passed.
	 */
	public Page(List<Contact> contacts, int offset, int limit) {
		this.contacts = contacts;
		this.offset = offset;
		this.limit = limit;
	}
}
