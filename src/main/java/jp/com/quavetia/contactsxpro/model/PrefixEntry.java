package jp.com.quavetia.contactsxpro.model;

/**
 * Dial prefix setting. outsideEnabled is 1 when calling from outside (the outside prefix is used);
 * nationalZero, otherZero and outsideZero are 1 when a leading "0" is added in that case. Strings
 * start null and numbers at zero.
 */
public final class PrefixEntry {
	public int outsideEnabled = 0;
	public String outsidePrefix = null;
	public String otherPrefix = null;
	public int nationalZero = 0;
	public int otherZero = 0;
	public int outsideZero = 0;
}
