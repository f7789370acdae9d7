/*
 * Loads the contacts for a group in the background, choosing between two ContactUtils.getContacts
 * calls depending on whether an explicit list of contact ids was supplied.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactIdsLoader extends BaseMapLoader {

    private long groupId = 0;
    private ArrayList<Long> contactIds = null;

    public ContactIdsLoader(Context context, long groupId, ArrayList<Long> contactIds) {
        super(context);

        this.groupId = groupId;
        this.contactIds = contactIds;
    }

    @Override
    public final Map<String, Object> loadData() {

        // A null list and an empty list are treated the same way and both take the second branch.
        boolean hasIds = false;
        if (contactIds != null) {
            if (!contactIds.isEmpty()) {
                hasIds = true;
            }
        }

        if (hasIds) {
            // Unlike the call below, this call passes the id list and sets the fifth argument
            // while clearing the third.
            return ContactUtils.getContacts(
                    ContactsApplication.getAppContext(), false, false, groupId, true, contactIds);
        } else {
            return ContactUtils.getContacts(ContactsApplication.getAppContext(), false, true, groupId, false, null);
        }
    }

    @Override
    public final Object loadInBackground() {
        return loadData();
    }
}
