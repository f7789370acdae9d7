package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;

/**
 * Inherits BaseContact.equals, so only phone, name and title decide equality, and only against
 * another ContactEntry.
 */
public final class ContactEntry extends BaseContact {
	public ArrayList<Contact2> contacts = null;
	public String url = null;
	public String lookup = null;
	public int rawId = 0;
	public int position = 0;
	
}
