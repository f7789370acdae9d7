/*
 * Base AsyncTaskLoader for loaders whose result is a Map<String, Object>: loadInBackground calls
 * loadData, which subclasses override, and a result reaches the client through deliverResult only
 * while the loader is started and not reset. A delivered flag makes the first start run a load and
 * any later start reset the loader instead. The nested interfaces hold shared projections and URIs
 * that subclasses pass to the contacts provider and then read back by column index.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.annotation.SuppressLint;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class BaseMapLoader extends AsyncTaskLoader {

    // Projection containing the columns we will be interested in for the
    // original contact contacts query.
    public interface ContactsQuery {

        /**
         * Entries are read by position, so reordering them shifts every index noted beside them.
         */
        @SuppressLint("InlinedApi")
        String[] CONTACT_PROJECTION = {
                // 0
                ContactsContract.Contacts._ID,
                // 1
                ContactsContract.Contacts.LOOKUP_KEY,
                // 2
                ContactsContract.Contacts.DISPLAY_NAME,
                // 3
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                // 4
                ContactsContract.Contacts.STARRED
        };
        @SuppressLint("InlinedApi")
        String[] SEARCH_PROJECTION = {
                // 0
                ContactsContract.Contacts._ID,
                // 1
                ContactsContract.Contacts.LOOKUP_KEY,
                // 2
                ContactsContract.Contacts.DISPLAY_NAME,
                // 3
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                // 4
                ContactsContract.Contacts.STARRED
        };

        Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
        Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
    }

    public interface DataQuery {

        // データ取得条件。
        String SELECTION = null;
        /**
         * EventListLoader reads this projection by position (indexes 0 to 4 and 7), so the entries
         * must keep their order.
         */
        String[] PROJECTION = {

                // 0
                ContactsContract.Contacts.LOOKUP_KEY,
                // 1
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                // 2
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                // 3
                ContactsContract.CommonDataKinds.StructuredName._ID,
                // 4
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                // 5
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                // 6
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                // 7
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                // 8
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                // 9
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                // 10
                ContactsContract.RawContacts.ACCOUNT_NAME
        };

        Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    }

    /**
     * Set on the first successful delivery and not cleared anywhere in this class.
     */
    private boolean delivered = false;

    public BaseMapLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {

        Map<String, Object> map = (Map<String, Object>) data;

        // A result that arrives while the loader is stopped or after reset is dropped, and
        // delivered stays false, so the next start loads again.
        if (!isReset() && isStarted()) {
            delivered = true;
            super.deliverResult(map);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!delivered) {
            try {
                forceLoad();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        } else {
            // Because delivered stays true, a restart after a delivery resets the loader instead
            // of loading: onReset cancels any running load, and isReset() then causes later
            // results to be dropped.
            reset();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    /**
     * The default result is null; subclasses override this method with the real query.
     */
    public Map<String, Object> loadData() {
        return null;
    }
}
