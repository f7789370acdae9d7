package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable link of a group (groupId) to a group folder (folderId). All fields start at zero.
 */
public final class CountStat implements Serializable {
    public int id = 0;
    public long groupId = 0;
    public int folderId = 0;
    public int total = 0;

}
