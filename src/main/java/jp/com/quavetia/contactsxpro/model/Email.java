package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable event row of a contact (startDate as yyyy-MM-dd). Strings start null, and
 * dataId, type and rawContactId start at zero.
 */
public class Email implements Serializable {
	public String startDate = null;
	public int type = 0;
	public String label = null;
	public int dataId = 0;
	public String accountName = null;
	public String displayName;
	public String sortName;
	public int rawContactId = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final int getRawContactId() {
		return this.rawContactId;
	}

	public final String getStartDate() {
		return this.startDate;
	}

	public final int getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}

	/**
	 * Equality uses startDate, type and label, and two nulls count as equal. dataId, rawContactId,
	 * accountName, displayName and sortName are ignored. Because of the getClass check, a subclass instance never equals an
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
		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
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
