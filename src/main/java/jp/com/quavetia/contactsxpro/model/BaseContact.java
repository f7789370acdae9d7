package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable base record with null strings and zeroed ints. It serves as the parent of
 * ContactEntry.
 */
public class BaseContact implements Serializable {
	public String phone = null;
	public String name = null;
	public String title = null;
	public int address = 0;
	public int label = 0;
	public String extra = null;
	public String displayName;
	public String sortName;
	public int count = 0;


	public final int getAddress() {
		return this.address;
	}

	public final int getLabel() {
		return this.label;
	}

	public final String getName() {
		return this.name;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getPhone() {
		return this.phone;
	}

	public final String getExtra() {
		return this.extra;
	}

	public final int getCount() {
		return this.count;
	}

	/**
	 * Equality uses only phone, name and title, and two nulls count as equal. address, label,
	 * extra, displayName, sortName and count are ignored. Because of the getClass check, a
	 * subclass instance never equals a BaseContact.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseContact other = (BaseContact) obj;
		if (phone == null) {
			if (other.phone != null)
				return false;
		} else if (!phone.equals(other.phone))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
	
}
