/*
 * Holds ContactTarget, a mutable record of a target. It has a Uri parsed from a string by
 * ContactUtils.parseUri, a type, a telecom PhoneAccountHandle and an enabled flag that starts
 * false.
 */
package jp.com.quavetia.contactsxpro;

import android.net.Uri;
import android.telecom.PhoneAccountHandle;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactTargets {

    public static final class ContactTarget {
        public boolean enabled = false;
        public int type;
        public PhoneAccountHandle phoneAccount;
        public Uri uri;

        private ContactTarget(final Uri uri) {
            this.uri = uri;
        }

        public ContactTarget(final String used) {
            this(ContactUtils.parseUri(used));
        }
    }
}
