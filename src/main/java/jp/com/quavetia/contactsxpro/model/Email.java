package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable email entry. Strings start null, and id, type and flags start at zero.
 */
public class Email implements Serializable {
	public String address = null;
	public int type = 0;
	public String label = null;
	public int id = 0;
	public String displayName;
	public String sortName;
	public int flags = 0;

	public final int getId() {
		return this.id;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final String getAddress() {
		return this.address;
	}

	public final int getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}

	/**
	 * Equality uses address, type and label, and two nulls count as equal. id, flags, displayName
	 * and sortName are ignored. Because of the getClass check, a subclass instance never equals an
	 * Email.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Email other = (Email) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (type != other.type)
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		return true;
	}
	
}
