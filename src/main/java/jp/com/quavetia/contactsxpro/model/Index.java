package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contacts with name and id lookup maps and offsets. These are null until set, and start and end
 * begin at zero.
 */
public final class Index {
    public List<Contact> contacts = null;
	public Map<String, Integer> nameIndex = null;
	public Map<String, Integer> idIndex = null;
	public long start  = 0;
	public long end  = 0;
    public ArrayList<Long> offsets = null;

    public Index() {
    }
}
