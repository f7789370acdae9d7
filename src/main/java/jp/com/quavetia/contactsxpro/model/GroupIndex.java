package jp.com.quavetia.contactsxpro.model;

import java.util.List;
import java.util.Map;

/**
 * Entries with name and id lookup maps. These are null until assigned, and both counts start at
 * zero.
 */
public final class GroupIndex {
	public List<ContactEntry> entries = null;
	public Map<String, Integer> nameIndex = null;
	public Map<String, Integer> idIndex = null;
	public Integer count = 0;
	public Integer total = 0;
}
