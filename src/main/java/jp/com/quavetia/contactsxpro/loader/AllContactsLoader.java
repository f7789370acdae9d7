/*
 * Loads the full contact map in the background by delegating to ContactUtils.getContacts with a
 * fixed set of flags, and takes its start, stop and delivery rules from BaseMapLoader.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.Context;

import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class AllContactsLoader extends BaseMapLoader {

    public AllContactsLoader(Context context) {
        super(context);
    }

    @Override
    public final Map<String, Object> loadData() {
        return ContactUtils.getContacts(ContactsApplication.getAppContext(), true, false, 0, false, null);
    }

    @Override
    public final Object loadInBackground() {
        return loadData();
    }
}
