/*
 * Loads a contact summary map in the background from ContactUtils.getContactSummary and relies on
 * BaseMapLoader for delivery.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.Context;

import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactSummaryLoader extends BaseMapLoader {

    public ContactSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public final Map<String, Object> loadData() {
        return ContactUtils.getContactSummary(ContactsApplication.getAppContext(), false);
    }

    @Override
    public final Object loadInBackground() {
        // Makes the same call as loadData instead of calling loadData, so a change to one of them
        // must be copied to the other.
        return ContactUtils.getContactSummary(ContactsApplication.getAppContext(), false);
    }
}
