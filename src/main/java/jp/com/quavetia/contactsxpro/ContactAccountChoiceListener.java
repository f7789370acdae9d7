/*
 * Completes ContactSaveListener's multi-account path. When the user taps an account in the dialog
 * built there, one StructuredName insert for that raw contact is appended to the save listener's
 * operations list. The name text is read from the save listener's EditText fields at tap time, not
 * when the dialog was built.
 */
package jp.com.quavetia.contactsxpro;

import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class ContactAccountChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Supplies the operations list this class appends to, plus the name fields and the
     * extendedName flag.
     */
    final ContactSaveListener saveListener;
    /**
     * The raw account list handed over by ContactSaveListener, holding ContactRow entries in
     * dialog item order.
     */
    final List accounts;

    ContactAccountChoiceListener(ContactSaveListener saveListener, List accounts) {
        this.saveListener = saveListener;
        this.accounts = accounts;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // accounts must be the list shown in the dialog, in the same order. The chosen entry's
        // rawContactId becomes RAW_CONTACT_ID, and extendedName picks phonetic fields or the middle
        // name, as in the save listener.
        if (saveListener.extendedName) {
            // The extended form writes given and family name plus both phonetic parts, and leaves
            // the middle name unwritten. Field text goes in as-is, so an empty field inserts an
            // empty string rather than leaving the column unset.
            saveListener.operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(((ContactRow) accounts.get(i)).rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, saveListener.givenName.getText().toString())
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, saveListener.familyName.getText().toString())
                    .withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, saveListener.phoneticFamily.getText().toString())
                    .withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, saveListener.phoneticGiven.getText().toString())
                    .build());
        } else {
            // The plain form writes given, family and middle name, with no phonetic parts.
            saveListener.operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(((ContactRow) accounts.get(i)).rawContactId))
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, saveListener.givenName.getText().toString())
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, saveListener.familyName.getText().toString())
                    .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, saveListener.middleName.getText().toString())
                    .build());
        }

    }
}
