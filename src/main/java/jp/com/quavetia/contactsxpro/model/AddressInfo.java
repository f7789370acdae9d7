package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable website row of a contact. Strings other than key and label start null, and dataId,
 * type and rawContactId start at zero.
 */
public final class AddressInfo implements Serializable {
	public String url = null;
	public int type = 0;
	public String accountName = null;
	public String key;
	public int dataId = 0;
	public String label;
	public int rawContactId = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final int getRawContactId() {
		return this.rawContactId;
	}

	public final String getUrl() {
		return this.url;
	}

	public final int getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}
}
