package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable group. As a membership of a contact it carries groupId, title and the membership's
 * dataId; as a group row it also carries its account, systemId ("Contacts" marks the locked system
 * group), visible (1 = shown), member count and icon settings. checked is the selection in group
 * dialogs. Strings start null, numbers at zero and flags false.
 */
public final class GroupEntry implements Serializable {
	public long groupId = 0;
	public String title = null;
	public int dataId = 0;
	public String accountName = null;
	public String accountType = null;
	public String systemId = null;
	public boolean checked = false;
	public boolean locked = false;
	public int visible = 0;
	public int count = 0;
	public int iconNo = 0;
	public int iconColor = 0;
	public int sortNo = 0;

	public final long getGroupId() {
		return this.groupId;
	}

	public final String getTitle() {
		return this.title;
	}
}
