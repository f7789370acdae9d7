package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable call-timer entry. id and count start at zero, the strings null.
 */
public final class Account2 implements Serializable {
	public int id = 0;
	public String name = null;
	public String type = null;
	public String number = null;
	public int count = 0;

}
