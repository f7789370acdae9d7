package jp.com.quavetia.contactsxpro.model;

/**
 * First and last name pair, both null until set.
 */
public final class NameEntry {
	public String firstName = null;
	public String lastName = null;
	
}
