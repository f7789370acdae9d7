package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable organization row of a contact (company, department, job title), with null strings
 * and zeroed ints. It serves as the parent of ContactEntry, a company row.
 */
public class BaseContact implements Serializable {
	public String company = null;
	public String department = null;
	public String jobTitle = null;
	public int dataId = 0;
	public int rawContactId = 0;
	public String label = null;
	public String accountName = null;
	public String displayName;
	public String sortName;
	public int type = 0;


	public final int getDataId() {
		return this.dataId;
	}

	public final int getRawContactId() {
		return this.rawContactId;
	}

	public final String getDepartment() {
		return this.department;
	}

	public final String getJobTitle() {
		return this.jobTitle;
	}

	public final String getCompany() {
		return this.company;
	}

	public final String getLabel() {
		return this.label;
	}

	public final int getType() {
		return this.type;
	}

	/**
	 * Equality uses only company, department and jobTitle, and two nulls count as equal. The other
	 * fields are ignored. Because of the getClass check, a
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
		if (company == null) {
			if (other.company != null)
				return false;
		} else if (!company.equals(other.company))
			return false;
		if (department == null) {
			if (other.department != null)
				return false;
		} else if (!department.equals(other.department))
			return false;
		if (jobTitle == null) {
			if (other.jobTitle != null)
				return false;
		} else if (!jobTitle.equals(other.jobTitle))
			return false;
		return true;
	}
	
}
