package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable id, name and value triple. The strings start null and id starts at zero.
 */
public final class Label implements Serializable {
	public int id = 0;
	public String name = null;
	public String value = null;
	
}
