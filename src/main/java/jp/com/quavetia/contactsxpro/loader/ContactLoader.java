/*
 * Builds a company list from the contacts provider. Every organization Data row is grouped by
 * company name into a ContactEntry that holds one Contact2 per row. sortIntoSections then gives
 * each entry a sort key and a section index and orders the list in three blocks. The result map
 * carries the ordered list under DATA, plus the sizes of the first two blocks, which together
 * locate the block boundaries.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.ContactEntry;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactLoader extends BaseMapLoader {

    public ContactLoader(Context context) {
        super(context);
    }

    @Override
    public final Map<String, Object> loadData() {
        return buildOrganizationMap();
    }

    // 会社概念のマッピング。
    private static Map<String, Object> buildOrganizationMap() {

        final ContentResolver contentResolver = ContactsApplication.getAppContext().getContentResolver();

        // The column order fixes the indexes 0 to 4 read in the loop below.
        final String[] projection = {
                // 0
                ContactsContract.Data._ID,
                // 1
                ContactsContract.Data.LOOKUP_KEY,
                // 2
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                // 3
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                // 4
                ContactsContract.CommonDataKinds.Organization.TITLE
        };

        // Only organization rows are returned; the MIME type is bound as an argument.
        String selection = ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        };
        // No sort order is requested, so contacts within a company appear in the order the
        // provider returns them.
        final Cursor c = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null);

        // Keyed by the company string exactly as stored, so names that differ only in case or
        // spacing become separate entries, and all rows with a null company share the single null
        // key.
        Map<String, ContactEntry> contactsMap = new HashMap<>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long contactDataId = c.getLong(0);
                    String lookupKey = c.getString(1);
                    // getLookupUri returns null for an empty lookup key, which is why contactUri
                    // is checked before it is used.
                    Uri contactUri =
                            ContactsContract.Contacts.getLookupUri(contactDataId, lookupKey);
                    String companyName = c.getString(2);
                    String departmentName = c.getString(3);
                    String title = c.getString(4);

                    // A contact with several organization rows is added once per row, possibly
                    // under different companies.
                    if (contactsMap.containsKey(companyName)) {
                        Contact2 contact = new Contact2();
                        contact.lookupKey = lookupKey;
                        contact.department = departmentName;
                        contact.title = title;
                        if (contactUri != null) {
                            contact.contactUri = contactUri.toString();
                        }
                        contactsMap.get(companyName).contacts.add(contact);

                    } else {
                        ContactEntry contactEntry = new ContactEntry();
                        contactEntry.company = companyName;
                        ArrayList<Contact2> contacts = new ArrayList<>();
                        Contact2 contact = new Contact2();
                        contact.lookupKey = lookupKey;
                        contact.department = departmentName;
                        contact.title = title;
                        contacts.add(contact);
                        if (contactUri != null) {
                            contact.contactUri = contactUri.toString();
                        }
                        contactEntry.contacts = contacts;
                        contactsMap.put(companyName, contactEntry);
                    }
                }
            } finally {
                c.close();
            }
        }

        // HashMap iteration order is arbitrary, so the order is fixed only by the sorting that
        // follows.
        List<ContactEntry> contactsList = new ArrayList<>(contactsMap.values());

        return sortIntoSections(ContactsApplication.getAppContext(), contactsList);
    }

    /**
     * Sorts listData in place and returns that same list object under DATA.
     */
    private static Map<String, Object> sortIntoSections(
            Context context, List<ContactEntry> listData) {

        for (int i = 0; i < listData.size(); i++) {
            ContactEntry contactEntry = listData.get(i);

            BaseContact baseContact = listData.get(i);
            StringBuilder stringBuilder = new StringBuilder();
            // A null company becomes an empty string, so normalization always gets non-null input.
            if (baseContact.company != null) {
                stringBuilder.append(baseContact.company);
            }

            // This upper-cased key later decides both the section index and which block the entry
            // joins.
            contactEntry.sortKey = ContactUtils.convertToSortKey(ContactUtils.normalizeForSearch(stringBuilder.toString()))
                    .toUpperCase(ContactUtils.getLocale(context));

            listData.get(i).sectionIndex = ContactUtils.getSectionIndex(listData.get(i).sortKey);
        }

        // Entries are bucketed by the first character of the sort key: alphabetic entries first,
        // then Japanese entries from what remains. Anything else, including an empty key, stays in
        // listData as the other block. An entry taken as alphabetic is removed before the Japanese
        // check, so it is never counted twice.
        List<ContactEntry> alphabetEntries = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            String sortKey = listData.get(i).sortKey;
            if (sortKey != null && !TextUtils.isEmpty(sortKey)) {
                if (ContactUtils.isAlphabet(sortKey.charAt(0))) {
                    alphabetEntries.add(listData.get(i));
                }
            }
        }
        listData.removeAll(alphabetEntries);
        // Null keys go last; other keys compare with String.compareTo, which orders by UTF-16 code
        // unit rather than by locale collation.
        Collections.sort(alphabetEntries, new Comparator<ContactEntry>() {
            @Override
            public final int compare(ContactEntry lhs, ContactEntry rhs) {

                if (lhs.sortKey == null && rhs.sortKey == null) {
                    return 0;
                } else if (lhs.sortKey == null && rhs.sortKey != null) {
                    return 1;
                } else if (lhs.sortKey != null && rhs.sortKey == null) {
                    return -1;
                } else {
                    return lhs.sortKey.compareTo(rhs.sortKey);
                }
            }
        });

        List<ContactEntry> japaneseEntries = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            String sortKey = listData.get(i).sortKey;
            if (sortKey != null && !TextUtils.isEmpty(sortKey)) {
                if (ContactUtils.isJapaneseChar(sortKey.charAt(0))) {
                    japaneseEntries.add(listData.get(i));
                }
            }
        }
        listData.removeAll(japaneseEntries);
        // Taken after the Japanese entries are removed and before any entries are added back, so
        // it counts only that block.
        final int japaneseListSize = japaneseEntries.size();

        Collections.sort(japaneseEntries, new Comparator<ContactEntry>() {
            @Override
            public final int compare(ContactEntry lhs, ContactEntry rhs) {

                if (lhs.sortKey == null && rhs.sortKey == null) {
                    return 0;
                } else if (lhs.sortKey == null && rhs.sortKey != null) {
                    return 1;
                } else if (lhs.sortKey != null && rhs.sortKey == null) {
                    return -1;
                } else {
                    return lhs.sortKey.compareTo(rhs.sortKey);
                }
            }
        });

        // Measured after both removals, so it counts only the other block.
        final int otherListSize = listData.size();

        Collections.sort(listData, new Comparator<ContactEntry>() {
            @Override
            public final int compare(ContactEntry lhs, ContactEntry rhs) {
                if (lhs.sortKey == null && rhs.sortKey == null) {
                    return 0;
                } else if (lhs.sortKey == null && rhs.sortKey != null) {
                    return 1;
                } else if (lhs.sortKey != null && rhs.sortKey == null) {
                    return -1;
                } else {
                    return lhs.sortKey.compareTo(rhs.sortKey);
                }
            }
        });

        // The final order is Japanese, then other, then alphabetic. For example, with 3 Japanese,
        // 2 other and 4 alphabetic entries, J_LIST_SIZE is 3 and O_LIST_SIZE is 2, so the other
        // block spans indexes 3 to 4 and the alphabetic block starts at index 5.
        listData.addAll(0, japaneseEntries);
        listData.addAll(alphabetEntries);

        Map<String, Object> result = new HashMap<>();
        result.put("DATA", listData);
        result.put("J_LIST_SIZE", japaneseListSize);
        result.put("O_LIST_SIZE", otherListSize);

        return result;
    }

    @Override
    public final Object loadInBackground() {
        return loadData();
    }
}
