package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable entry. Strings other than key and label start null, and index, kind and flags start
 * at zero.
 */
public final class AddressInfo implements Serializable {
	public String text = null;
	public int kind = 0;
	public String value = null;
	public String key;
	public int index = 0;
	public String label;
	public int flags = 0;

	public final int getIndex() {
		return this.index;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final String getText() {
		return this.text;
	}

	public final int getKind() {
		return this.kind;
	}

	public final String getValue() {
		return this.value;
	}
}
