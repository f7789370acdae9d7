package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group's (or folder's) contacts with their index maps. These are null until set, and groupId
 * and folderId begin at zero.
 */
public final class Index {
    public List<Contact> contacts = null;
	public Map<String, Integer> indexMap = null;
	public Map<String, Integer> memberIndexMap = null;
	public long groupId  = 0;
	public long folderId  = 0;
    public ArrayList<Long> groupIdList = null;

    public Index() {
    }
}
