package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable structured-name row of a raw contact (the rows the name dialog edits). Strings start
 * null, and numbers start at zero.
 */
public final class Organization implements Serializable {
	public int type = 0;
	public int flags = 0;
	public int dataId = 0;
	public int rawContactId = 0;
	public String name = null;
	public String title = null;
	public String department = null;
	public String phonetic = null;
	public String symbol = null;
	public String notes = null;

	public Organization() {
	}

	/**
	 * Compares name, title, department, phonetic, symbol and notes, and two nulls count as equal.
	 * type, flags, dataId and rawContactId are ignored. The method is final, and the getClass check rejects any other
	 * class.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Organization other = (Organization) obj;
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
		if (department == null) {
			if (other.department != null)
				return false;
		} else if (!department.equals(other.department))
			return false;
		if (phonetic == null) {
			if (other.phonetic != null)
				return false;
		} else if (!phonetic.equals(other.phonetic))
			return false;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (notes == null) {
			if (other.notes != null)
				return false;
		} else if (!notes.equals(other.notes))
			return false;
		return true;
	}

}
