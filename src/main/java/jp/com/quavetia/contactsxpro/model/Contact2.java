package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable member of a company (organisation) list. Strings start null. The match fields are
 * the start and end of the search keyword in the name, the phonetic name and the department, and
 * sortKeyGroup is the index group of sortKey; all start at zero.
 */
public final class Contact2 implements Serializable {
	public String lookupKey = null;
	public String contactUri = null;
	public String displayName = null;
	public String phoneticFamilyName = null;
	public String phoneticGivenName = null;
	public String department = null;
	public String title = null;
	public String photoThumbUri = null;
	public String sortKey = null;
	public int sortKeyGroup = 0;
	public int nameMatchStart = 0;
	public int nameMatchEnd = 0;
	public int phoneticMatchStart = 0;
	public int phoneticMatchEnd = 0;
	public int departmentMatchStart = 0;
	public int departmentMatchEnd = 0;
}
