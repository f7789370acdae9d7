package jp.com.quavetia.contactsxpro.model;

/**
 * Group edit request: the group's new title, sort number and icon. Strings start null and numbers
 * start at zero.
 */
public final class Backup {
    public long groupId = 0;
    public String title = null;
    public String sortNo = null;
    public int iconColor = 0;
    public int iconNo = 0;

    public Backup() {
    }
}
