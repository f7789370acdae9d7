package jp.com.quavetia.contactsxpro.model;

/**
 * Name and value pair with three boolean flags, all false initially.
 */
public final class Flags {
	public String name = null;
	public String value = null;
	public boolean enabled = false;
	public boolean visible = false;
	public boolean locked = false;
	
}
