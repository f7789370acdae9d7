package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable account summary. id and count start at zero, name and type null.
 */
public final class Account2 implements Serializable {
	public int id = 0;
	public String name = null;
	public String type = null;
	public int count = 0;

}
