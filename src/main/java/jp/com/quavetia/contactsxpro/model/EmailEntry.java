package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable e-mail row of a contact. Strings start null, and every number starts at zero.
 * defaultFlag and superPrimaryFlag hold IS_PRIMARY and IS_SUPER_PRIMARY (1 = set).
 */
public final class EmailEntry implements Serializable {
	public String address = null;
	public String label = null;
	public String accountName = null;
	public int type = 0;
	public int dataId = 0;
	public int rawContactId = 0;
	public int defaultFlag = 0;
	public int superPrimaryFlag = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final int getRawContactId() {
		return this.rawContactId;
	}

	public final String getAddress() {
		return this.address;
	}

	public final String getLabel() {
		return this.label;
	}

	public final int getType() {
		return this.type;
	}
}
