/*
 * Mutable, serializable contact record shared between the loader results, the application's
 * contact lists and the list fragment. Every field except the private cache is public and starts
 * null, zero or false, and nothing checks or links the fields to one another.
 */
package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable contact. clearStars parses contactUri with Uri.parse and reads starred ("1" when
 * starred).
 * filterSubscribed keeps only entries whose subscribed is exactly "1", so null is excluded. There
 * is no equals override, so instances compare by identity.
 */
public final class Contact implements Serializable {
	public int id = 0;
	public String displayName = null;
	public int photoId = 0;
	public int type = 0;
	public String sortKey = null;
	public int count = 0;
	public int version = 0;
	/**
	 * Every list field stays null until something fills it, so code reading emails, phones,
	 * addresses, groups or the other lists has to check for null before iterating.
	 */
	public ArrayList<String> emails = null;
	public ArrayList<String> phones = null;
	public ArrayList<String> addresses = null;
	public ArrayList<String> groups = null;
	public String contactUri = null;
	public String lookupKey = null;
	public int primaryId = 0;
	public int accountId = 0;
	public String subscribed = null;
	public String accountType = null;
	public String accountName = null;
	public String photoUri = null;
	public String thumbUri = null;
	public String note = null;
	public String starred = null;
	public int rawContactId = 0;
	public ArrayList<String> nicknames = null;
	public ArrayList<String> organizations = null;
	public String jobTitle = null;
	public String website = null;
	public String birthday = null;
	public ArrayList<String> events = null;
	public ArrayList<String> imAccounts = null;
	public ArrayList<String> relations = null;
	public String searchText = null;
	public String phoneticFamilyName = null;
	public String phoneticGivenName = null;
	public int dataId = 0;
	public int groupDataId = 0;
	public boolean checked = false;
	public String familyName = null;
	public String givenName = null;
	public String t9Key = null;
	public String matchName = null;
	public int nameMatchStart = 0;
	public int nameMatchEnd = 0;
	public int matchStart = 0;
	public int matchEnd = 0;
	private String cache = null;

}
