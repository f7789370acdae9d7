package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;

/**
 * Company row: company (inherited) with its members in contacts. Inherits BaseContact.equals, so
 * only company, department and jobTitle decide equality, and only against another ContactEntry.
 */
public final class ContactEntry extends BaseContact {
	public ArrayList<Contact2> contacts = null;
	public String sortKey = null;
	public int sectionIndex = 0;
	public int matchStart = 0;
	public int matchEnd = 0;
	public String url = null;
	public String lookup = null;
	public int rawId = 0;
	public int position = 0;
	
}
