package jp.com.quavetia.contactsxpro.model;

/**
 * Group folder: id, title, visibility (1 = shown), icon colour and sort number (999999999 when
 * unsorted). The title starts null and the numbers at zero.
 */
public final class GroupFolder {
	public int id = 0;
	public String title = null;
	public int groupVisible = 0;
	public int iconColor = 0;
	public int sortNo = 0;
}
