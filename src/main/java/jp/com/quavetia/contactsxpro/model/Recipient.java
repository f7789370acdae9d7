package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable recipient. position and kind start at zero, and text starts null.
 */
public final class Recipient implements Serializable {
	public String name;
	public String address;
	public int position = 0;
	public int kind = 0;
	public String text = null;

	public Recipient() {
	}

	public final int getPosition() {
		return this.position;
	}

	public final String getText() {
		return this.text;
	}
}
