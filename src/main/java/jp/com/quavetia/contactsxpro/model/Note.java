package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable note. position and length start at zero, and text starts null.
 */
public final class Note implements Serializable {
	public String mimeType;
	public String source;
	private int flags = 0;
	public String text = null;
	public int position = 0;
	public int length = 0;

	public final int getPosition() {
		return this.position;
	}

	public final String getText() {
		return this.text;
	}
	

}
