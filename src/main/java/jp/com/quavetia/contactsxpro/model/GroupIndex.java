package jp.com.quavetia.contactsxpro.model;

import java.util.List;
import java.util.Map;

/**
 * Company rows with their section maps. These are null until assigned, and both list sizes start
 * at zero.
 */
public final class GroupIndex {
	public List<ContactEntry> contacts = null;
	public Map<String, Integer> sectionPositions = null;
	public Map<String, Integer> sectionOffsets = null;
	public Integer japaneseListSize = 0;
	public Integer otherListSize = 0;
}
