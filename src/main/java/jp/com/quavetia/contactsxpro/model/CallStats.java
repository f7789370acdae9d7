package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable call tally. Names start null, and every counter starts at zero.
 */
public final class CallStats implements Serializable {
	public String number;
	public String label;
	public String firstName = null;
	public String lastName = null;
	public int type = 0;
	public int count = 0;
	public int total = 0;
	public int missed = 0;
	public int incoming = 0;

	/**
	 * A no-arg constructor leaves all fields at their declared defaults.
	 */
	public CallStats() {
	}

	public final int getCount() {
		return this.count;
	}

	public final int getTotal() {
		return this.total;
	}

	public final String getFirstName() {
		return this.firstName;
	}

	public final String getLastName() {
		return this.lastName;
	}

	public final int getType() {
		return this.type;
	}
}
