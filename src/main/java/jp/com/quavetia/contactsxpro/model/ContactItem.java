package jp.com.quavetia.contactsxpro.model;

/**
 * Row of the event list: one event of a contact, or a header row that carries only date and
 * isHeader. Strings start null and numbers at zero. The Start/End pairs are the search keyword's
 * position in the name, the phonetic name, the type label and the date.
 */
public final class ContactItem {
	public boolean isHeader = false;
	public String displayName = null;
	public String phoneticFamilyName = null;
	public String phoneticGivenName = null;
	public String date = null;
	public int type = 0;
	public String label = null;
	public int dataId = 0;
	public int rawContactId = 0;
	public String photoThumbUri = null;
	public String contactUri = null;
	public int nameStart = 0;
	public int nameEnd = 0;
	public int furiganaStart = 0;
	public int furiganaEnd = 0;
	public int typeStart = 0;
	public int typeEnd = 0;
	public int dateStart = 0;
	public int dateEnd = 0;
}
