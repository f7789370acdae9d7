package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable memo (Note) row of a contact. dataId and kind start at zero, and text starts null.
 */
public final class Recipient implements Serializable {
	public String name;
	public String address;
	public int dataId = 0;
	public String accountName = null;
	public int kind = 0;
	public String text = null;

	public Recipient() {
	}

	public final int getDataId() {
		return this.dataId;
	}

	public final String getText() {
		return this.text;
	}
}
