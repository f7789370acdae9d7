package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable instant-messenger row of a contact: data is the handle, protocol the Im.PROTOCOL
 * value and customProtocol the name used with the custom protocol. Strings start null, and every
 * number starts at zero.
 */
public final class ImEntry implements Serializable {
	public String data = null;
	public String customProtocol = null;
	public String accountName = null;
	public int protocol = 0;
	public int dataId = 0;
	public int rawContactId = 0;

	public final int getDataId() {
		return this.dataId;
	}

	public final String getData() {
		return this.data;
	}

	public final int getProtocol() {
		return this.protocol;
	}

	public final String getCustomProtocol() {
		return this.customProtocol;
	}
}
