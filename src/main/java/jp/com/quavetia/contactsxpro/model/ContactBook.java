/*
 * Serializable holder for one contact's complete detail data, grouped as one list per data kind
 * plus the name, photo and identifier fields. Most fields are public and read or written directly,
 * and the getters only return the same references. Only selected has restricted access and goes
 * through isSelected and setSelected.
 */
package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable contact aggregate: one list per data kind. Every list and string starts null,
 * numbers start at zero, and selected (the photo-changed flag) starts false.
 */
public final class ContactBook implements Serializable {
	public String lookupKey = null;
	public String phoneticFamilyName = null;
	public String phoneticGivenName = null;
	public ArrayList<Note> nicknames = null;
	public ArrayList<CallStats> phones = null;
	public ArrayList<EmailEntry> emails = null;
	public ArrayList<Email> events = null;
	public String uri = null;
	public ArrayList<ImEntry> ims = null;
	public ArrayList<AddressEntry> addresses = null;
	public ArrayList<BaseContact> organizations = null;
	public ArrayList<Recipient> notes = null;
	public ArrayList<AddressInfo> websites = null;
	public String familyName = null;
	public String displayName = null;
	public ArrayList<GroupEntry> groups = null;
	public String middleName = null;
	public int version = 0;
	/**
	 * Raw photo bytes travel with the object when it is serialized, so a large photo makes the
	 * serialized form large.
	 */
	public byte[] photoBytes = null;
	/**
	 * Being protected, this field is only reachable through the accessors below outside this
	 * package and its subclasses.
	 */
	protected boolean selected = false;
	public List<Organization> nameRows = null;
	public List<PhotoEntry> photos = null;
	public String givenName = null;
	public String photoUri = null;
	public String photoData = null;
	public long contactId = 0;
	public int rawContactId = 0;
	public ArrayList<Label> rawContactIds = null;
	public ArrayList<Label> primaryItems = null;

	public final boolean isSelected() {
		return this.selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final String getMiddleName() {
		return this.middleName;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this object; this holds
	 * for every list getter here.
	 */
	public final ArrayList<GroupEntry> getGroups() {
		return this.groups;
	}

	public final String getFamilyName() {
		return this.familyName;
	}

	public final String getGivenName() {
		return this.givenName;
	}

	public final String getPhoneticFamilyName() {
		return this.phoneticFamilyName;
	}

	public final String getPhoneticGivenName() {
		return this.phoneticGivenName;
	}
	
	public final ArrayList<Note> getNicknames() {
		return this.nicknames;
	}
	
	public final ArrayList<CallStats> getPhones() {
		return this.phones;
	}

	public final ArrayList<EmailEntry> getEmails() {
		return this.emails;
	}

	public final ArrayList<Email> getEvents() {
		return this.events;
	}

	public final String getUri() {
		return this.uri;
	}

	public final ArrayList<ImEntry> getIms() {
		return this.ims;
	}

	public final ArrayList<AddressEntry> getAddresses() {
		return this.addresses;
	}

	public final ArrayList<BaseContact> getOrganizations() {
		return this.organizations;
	}

	public final ArrayList<Recipient> getNotes() {
		return this.notes;
	}

	public final ArrayList<AddressInfo> getWebsites() {
		return this.websites;
	}

	public final List<PhotoEntry> getPhotos() {
		return this.photos;
	}
	
}
