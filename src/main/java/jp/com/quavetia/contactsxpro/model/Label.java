package jp.com.quavetia.contactsxpro.model;

/**
 * Id, name and value triple. The strings start null and id starts at zero.
 */
public final class Label {
	public int id = 0;
	public String name = null;
	public String value = null;
	
}
