/*
 * Builds an event list for display in three steps. A first query keeps one structured-name row per
 * lookup key. A second query reads every event row and turns it into a ContactItem enriched from
 * that name map. Finally, groupSections sorts the items by month and day and inserts a header item
 * before each new month-day.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.model.ContactItem;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class EventListLoader extends BaseMapLoader {

    public EventListLoader(Context context) {
        super(context);
    }

    @Override
    public final Map<String, Object> loadData() {
        return buildContactMap();
    }

    @Override
    public final Object loadInBackground() {
        return buildContactMap();
    }

    private static Map<String, Object> buildContactMap() {

        final ContentResolver resolver = ContactsApplication.getAppContext().getContentResolver();

        String selection = ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };

        // The indexes read below (0 to 4 and 7) follow the declared order of DataQuery.PROJECTION.
        Cursor c = resolver.query(
                DataQuery.DATA_URI,
                DataQuery.PROJECTION,
                selection,
                selectionArgs,
                null);

        // Only the first name row seen for each lookup key is kept; with no sort order, which row
        // comes first depends on the provider.
        Map<String, ContactItem> contactsByLookupKey = new HashMap<>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String lookupKey = c.getString(0);

                    if (!contactsByLookupKey.containsKey(lookupKey)) {
                        ContactItem item = new ContactItem();
                        item.phoneticFamilyName = ContactUtils.formatName(c.getString(2));
                        item.phoneticGivenName = ContactUtils.formatName(c.getString(1));
                        // getInt narrows the long ids to int.
                        item.dataId = c.getInt(3);
                        item.rawContactId = c.getInt(4);
                        item.displayName = c.getString(7);

                        contactsByLookupKey.put(lookupKey, item);
                    }
                }
            } finally {
                c.close();
            }
        }

        // The column order fixes the indexes 0 to 6 read in the event loop.
        String[] cursorColumns = {
                // 0
                ContactsContract.CommonDataKinds.Event.START_DATE,
                // 1
                ContactsContract.CommonDataKinds.Event.TYPE,
                // 2
                ContactsContract.CommonDataKinds.Event.LABEL,
                // 3
                ContactsContract.CommonDataKinds.Event._ID,
                // 4
                ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                // 5
                ContactsContract.CommonDataKinds.Event.LOOKUP_KEY,
                // 6
                ContactsContract.CommonDataKinds.Event.PHOTO_THUMBNAIL_URI
        };

        String eventSelectionType = ContactsContract.CommonDataKinds.Event.MIMETYPE + "=?";
        String eventSelection = eventSelectionType;
        String[] eventSelectionArgs = {
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
        };

        List<ContactItem> contacts = new ArrayList<>();
        c = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                cursorColumns,
                eventSelection,
                eventSelectionArgs,
                null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String startDate = c.getString(0);
                    int eventType = c.getInt(1);
                    String label = c.getString(2);
                    int dataId = c.getInt(3);
                    int rawContactId = c.getInt(4);
                    String lookupKey = c.getString(5);
                    String photoUri = c.getString(6);
                    // getLookupUri returns null for an empty lookup key; here the URI is built
                    // from the raw contact id and the lookup key.
                    Uri contactUri
                            = ContactsContract.Contacts.getLookupUri(rawContactId, lookupKey);

                    ContactItem contact = new ContactItem();
                    contact.date = startDate;
                    contact.type = eventType;
                    contact.label = label;
                    contact.dataId = dataId;
                    contact.rawContactId = rawContactId;
                    contact.photoThumbUri = photoUri;
                    if (contactUri != null) {
                        contact.contactUri = contactUri.toString();
                    }

                    // When a name row exists, its data id and raw contact id overwrite the event's
                    // own ids and its names are copied. An event whose contact has no name row
                    // keeps its own ids and gets no display or phonetic names.
                    ContactItem contactItem = contactsByLookupKey.get(lookupKey);
                    if (contactItem != null) {
                        contact.phoneticGivenName = contactItem.phoneticGivenName;
                        contact.phoneticFamilyName = contactItem.phoneticFamilyName;
                        contact.dataId = contactItem.dataId;
                        contact.rawContactId = contactItem.rawContactId;
                        contact.displayName = contactItem.displayName;
                    }

                    // Every event row becomes one item, so a contact with two events appears
                    // twice.
                    contacts.add(contact);
                }
            } finally {
                c.close();
            }
        }

        ContactsApplication.getAppContext();
        Map<String, Object> listData = groupSections(contacts);

        return listData;
    }

    private static Map<String, Object> groupSections(List<ContactItem> contacts) {

        // Null dates sort last; other dates compare by their month-day strings, so the year is
        // ignored. For example, 1990-04-15 and 2001-01-03 compare as 04-15 and 01-03, which puts
        // the January event first.
        Collections.sort(contacts, new Comparator() {
            @Override
            public final int compare(Object lhs, Object rhs) {

                ContactItem lValue = (ContactItem) lhs;
                ContactItem rValue = (ContactItem) rhs;

                if (lValue.date == null && rValue.date == null) {
                    return 0;
                } else if (lValue.date == null && rValue.date != null) {
                    return 1;
                } else if (lValue.date != null && rValue.date == null) {
                    return -1;
                } else {
                    lhs = EventListLoader.toMonthDay(lValue.date);
                    rhs = EventListLoader.toMonthDay(rValue.date);
                    return ((String)lhs).compareTo((String)rhs);
                }
            }
        });

        // The output interleaves header items, whose date holds the month-day, with the sorted
        // event items.
        List<ContactItem> contactData = new ArrayList<>();

        String monthDay = null;
        for (int j = 0; j < contacts.size(); j++) {
            ContactItem contact = contacts.get(j);

            String month = EventListLoader.toMonthDay(contact.date);
            // The first item always opens a header, and a later item opens one when its month-day
            // differs. For 1990-04-15, 2000-04-15 and --05-01 the output is header 04-15, two
            // items, header 05-01, one item. Because monthDay stays null after a null-dated item,
            // each null-dated item at the tail gets its own header with a null date.
            if (monthDay == null) {
                ContactItem emptyContact = new ContactItem();
                emptyContact.date = month;
                emptyContact.isHeader = true;
                contactData.add(emptyContact);

                contactData.add(contacts.get(j));

                monthDay = month;
            } else if (!monthDay.equals(month)) {
                ContactItem emptyContact = new ContactItem();
                emptyContact.date = month;
                emptyContact.isHeader = true;
                contactData.add(emptyContact);

                contactData.add(contacts.get(j));
                monthDay = month;
            } else {
                contactData.add(contacts.get(j));
                continue;
            }
        }

        // Unlike ContactLoader, this map fills only the DATA key.
        Map<String, Object> lstCont = new HashMap<>();
        lstCont.put("DATA", contactData);

        return lstCont;
    }

    private static String toMonthDay(String date) {
        // A date such as 1990-04-15, or --04-15 without a year, becomes 04-15. A shorter value is
        // kept whole.
        String monthDay = date;
        // A null date stays null, and the sort places it last.
        if (monthDay != null) {
            monthDay = monthDay.length() > 5 ? monthDay.substring(monthDay.length() - 5) : monthDay;
        }

        return monthDay;
    }
}
