package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable contact-level values: photo URI, custom ringtone URI and title, and the starred flag,
 * which is the string "1" when starred. All start null.
 */
public final class PhotoEntry implements Serializable {
	public String photoUri = null;
	public String ringtoneUri = null;
	public String ringtoneTitle = null;
	public String starred = null;

	public final String getRingtoneUri() {
		return this.ringtoneUri;
	}

	public final String getStarred() {
		return this.starred;
	}
}
