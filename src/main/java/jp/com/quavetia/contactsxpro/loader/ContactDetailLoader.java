/*
 * Loads one contact's details in the background by passing the lookup key and contact id given at
 * construction to ContactUtils.getContactDetail; BaseMapLoader handles delivery.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.Context;

import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactDetailLoader extends BaseMapLoader {

    private String lookupKey = null;
    private long contactId = 0;

    public ContactDetailLoader(Context context, String lookupKey, long contactId) {
        super(context);

        this.lookupKey = lookupKey;
        this.contactId = contactId;
    }

    @Override
    public final Map<String, Object> loadData() {
        // Both identifiers are forwarded unchanged, so a null lookup key or a zero id reaches
        // getContactDetail as is.
        return ContactUtils.getContactDetail(ContactsApplication.getAppContext(), lookupKey, contactId);
    }

    @Override
    public final Object loadInBackground() {
        return loadData();
    }
}
