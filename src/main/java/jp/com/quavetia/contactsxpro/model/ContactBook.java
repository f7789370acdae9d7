package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable contact aggregate. Every list and string starts null, version starts at zero, and
 * selected starts false.
 */
public final class ContactBook implements Serializable {
	public String key = null;
	public String firstName = null;
	public String lastName = null;
	public ArrayList<Note> emails = null;
	public ArrayList<CallStats> phones = null;
	public ArrayList<EmailEntry> addresses = null;
	public ArrayList<BaseContact> events = null;
	public String image = null;
	public ArrayList<ImEntry> groups = null;
	public ArrayList<AddressEntry> organizations = null;
	public ArrayList<Email> notes = null;
	public ArrayList<Recipient> relations = null;
	public ArrayList<AddressInfo> accounts = null;
	public String note = null;
	public String displayName = null;
	public ArrayList<GroupEntry> subtitle = null;
	public String title = null;
	public int version = 0;
	public byte[] photo = null;
	protected boolean selected = false;
	public List<Organization> organizationList = null;
	public List<PhotoEntry> labels = null;
	public String owner = null;

	/**
	 * selected is protected, so code outside the package reaches it only through these two
	 * accessors.
	 */
	public final boolean isSelected() {
		return this.selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final String getTitle() {
		return this.title;
	}

	/**
	 * Each getter returns its field as-is, not a copy. Changing a returned list changes this
	 * object, and a getter returns null until the field is assigned.
	 */
	public final ArrayList<GroupEntry> getSubtitle() {
		return this.subtitle;
	}

	public final String getNote() {
		return this.note;
	}

	public final String getOwner() {
		return this.owner;
	}

	public final String getFirstName() {
		return this.firstName;
	}

	public final String getLastName() {
		return this.lastName;
	}
	
	public final ArrayList<Note> getEmails() {
		return this.emails;
	}
	
	public final ArrayList<CallStats> getPhones() {
		return this.phones;
	}

	public final ArrayList<EmailEntry> getAddresses() {
		return this.addresses;
	}

	public final ArrayList<BaseContact> getEvents() {
		return this.events;
	}

	public final String getImage() {
		return this.image;
	}

	public final ArrayList<ImEntry> getGroups() {
		return this.groups;
	}

	public final ArrayList<AddressEntry> getOrganizations() {
		return this.organizations;
	}

	public final ArrayList<Email> getNotes() {
		return this.notes;
	}

	public final ArrayList<Recipient> getRelations() {
		return this.relations;
	}

	public final ArrayList<AddressInfo> getAccounts() {
		return this.accounts;
	}

	public final List<PhotoEntry> getLabels() {
		return this.labels;
	}
	
}
