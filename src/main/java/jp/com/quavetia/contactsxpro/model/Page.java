package jp.com.quavetia.contactsxpro.model;

import java.util.List;

public final class Page {
	public List<Contact> contacts = null;
	public int japaneseListSize = 0;
	public int otherListSize = 0;
	
	/**
	 * Stores the given list reference itself, with the two list sizes as passed.
	 */
	public Page(List<Contact> contacts, int japaneseListSize, int otherListSize) {
		this.contacts = contacts;
		this.japaneseListSize = japaneseListSize;
		this.otherListSize = otherListSize;
	}
}
