/*
 * Loads a list of HistoryItem objects from ContactUtils.getHistoryItems in the background and
 * keeps the last delivered list. A restart therefore hands that list back at once and reloads only
 * when nothing is cached or a content change was flagged. Reset stops any load and drops the
 * cached list.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.model.HistoryItem;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactListLoader extends AsyncTaskLoader {

    private int accountId;
    private int groupType = 0;
    private int sortOrder = 0;
    private int filterMode = 0;
    /**
     * Cleared only by onReset; stopping the loader keeps it.
     */
    private ArrayList<HistoryItem> contacts;

    public ContactListLoader(
            Context context, int accountId, int groupType, int sortOrder, int filterMode) {
        super(context);

        this.accountId = accountId;
        this.groupType = groupType;
        this.sortOrder = sortOrder;
        this.filterMode = filterMode;
    }

    @Override
    public final void deliverResult(Object data) {

        publishContacts((ArrayList<HistoryItem>) data);
    }

    @Override
    protected final void onStartLoading() {

        // Deliver any previously loaded data immediately.
        if (contacts != null) {
            publishContacts(contacts);
        }

        // takeContentChanged also clears the change flag, so one change causes one reload; when a
        // list is cached, the client first gets the old list and then the new one.
        if (takeContentChanged() || contacts == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {

        cancelLoad();
    }

    private void publishContacts(ArrayList<HistoryItem> contacts) {

        // Once the loader is reset, a late result is neither cached nor delivered.
        if (isReset()) {
            return;
        }

        this.contacts = contacts;

        super.deliverResult(contacts);
    }

    @Override
    protected final void onReset() {
        super.onReset();

        onStopLoading();

        contacts = null;
    }

    @Override
    public final Object loadInBackground() {
        return ContactUtils.getHistoryItems(ContactsApplication.getAppContext(), false);
    }
}
