package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable nickname row of a contact. dataId, rawContactId and length start at zero, and name
 * starts null.
 */
public final class Note implements Serializable {
	public String mimeType;
	public String source;
	private int flags = 0;
	public String name = null;
	public int dataId = 0;
	public int rawContactId = 0;
	public int length = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final String getName() {
		return this.name;
	}
	

}
