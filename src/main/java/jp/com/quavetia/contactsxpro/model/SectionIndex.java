package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Company members with their section maps, all null until assigned.
 */
public final class SectionIndex {
	public ArrayList<Contact2> contacts = null;
	public Map<String, Integer> sectionPositions = null;
	public Map<String, Integer> sectionOffsets = null;
}
