/*
 * Turns ContactEditorFragment's name fields into ContactsContract data operations and hands them
 * to a ContactUpdateTask when the dialog is tapped. With no account list supplied it looks up the
 * contact's raw contacts. A single raw contact gets a StructuredName insert directly, while
 * several open an account-choice dialog whose ContactAccountChoiceListener appends the insert to
 * this object's operations list. With a list supplied, one update is built per entry returned by
 * ContactEditorFragment.collectRawContacts. The extendedName flag chooses between the phonetic
 * fields and the middle name in every operation.
 */
package jp.com.quavetia.contactsxpro;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.Organization;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class ContactSaveListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    /**
     * Null means the contact's raw contacts are looked up at tap time, and a non-null list selects
     * the update path.
     */
    final List accounts;
    /**
     * Created once in the constructor and shared with ContactAccountChoiceListener, which appends
     * to it. This class only ever adds to it.
     */
    ArrayList<ContentProviderOperation> operations;
    /**
     * True writes the phonetic family and given names, and false writes the middle name instead.
     * Only the EditTexts for the chosen mode are read.
     */
    final boolean extendedName;
    final EditText givenName;
    final EditText familyName;
    final EditText phoneticFamily;
    final EditText phoneticGiven;
    final EditText middleName;

    ContactSaveListener(ContactEditorFragment editor, List accounts, boolean extended,
                        EditText givenName, EditText familyName,
                        EditText phoneticFamily, EditText phoneticGiven, EditText middleName) {
        this.editor = editor;
        this.accounts = accounts;
        this.extendedName = extended;
        this.givenName = givenName;
        this.familyName = familyName;
        this.phoneticFamily = phoneticFamily;
        this.phoneticGiven = phoneticGiven;
        this.middleName = middleName;
        this.operations = new ArrayList<>();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A local copy, so the null case can be replaced by the looked-up list without changing
        // the field.
        List rawList = this.accounts;
        if (rawList == null) {
            rawList = ContactUtils.getRawContactAccounts(
                    editor.getActivity(), editor.contact.contactId);
            // An empty lookup adds nothing, yet the task at the end of onClick still starts with
            // the current operations.
            if (!rawList.isEmpty()) {
                // Exactly one raw contact needs no choice, so the insert targets it directly.
                if (rawList.size() == 1) {
                    if (extendedName) {
                        // RAW_CONTACT_ID comes from the single ContactRow, written as a string.
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(((ContactRow) rawList.get(0)).rawContactId))
                                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, givenName.getText().toString())
                                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, familyName.getText().toString())
                                .withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamily.getText().toString())
                                .withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGiven.getText().toString())
                                .build());
                    } else {
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(((ContactRow) rawList.get(0)).rawContactId))
                                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, givenName.getText().toString())
                                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, familyName.getText().toString())
                                .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, middleName.getText().toString())
                                .build());
                    }

                } else {
                    // With several raw contacts, one dialog item is built per row in list order,
                    // so the index tapped in ContactAccountChoiceListener maps back to the same
                    // row.
                    CharSequence[] accountNames = new CharSequence[rawList.size()];

                    for (int j = 0; j < rawList.size(); ++j) {
                        // A null or empty accountName becomes an empty string, so every row still
                        // gets an item and items stay aligned with rows.
                        accountNames[j] = TextUtils.isEmpty(((ContactRow) rawList.get(j)).accountName) ? "" : ((ContactRow) rawList.get(j)).accountName;
                    }

                    AlertDialog.Builder accountDialog = new AlertDialog.Builder(editor.getActivity());
                    accountDialog.setTitle(editor.getString(R.string.selectEditAccountDialogMess));
                    // The listener gets this object and the same list, so its insert lands in this
                    // operations list and uses these EditTexts.
                    accountDialog.setItems(accountNames, new ContactAccountChoiceListener(this, rawList));
                    // show() does not wait for a choice, so onClick goes on to the task start
                    // below while the dialog is still open.
                    accountDialog.create().show();
                }
            }

        } else {
            // The supplied list goes through collectRawContacts, and its entries are then read as
            // Organization objects for rawContactId and dataId.
            rawList = ContactEditorFragment.collectRawContacts(rawList);

            // Each entry yields one update on ContactsContract.Data built from its rawContactId
            // and dataId, so an empty list produces none.
            for (int k = 0; k < rawList.size(); ++k) {
                if (extendedName) {
                    // The extended update writes the phonetic parts and leaves the middle name
                    // untouched.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection("raw_contact_id = ?", new String[]{String.valueOf(((Organization) rawList.get(k)).rawContactId)})
                            .withSelection("_id = ?", new String[]{String.valueOf(((Organization) rawList.get(k)).dataId)})
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, givenName.getText().toString())
                            .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, familyName.getText().toString())
                            .withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamily.getText().toString())
                            .withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGiven.getText().toString())
                            .build());
                } else {
                    // The plain update writes the middle name and leaves the phonetic columns
                    // untouched.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection("raw_contact_id = ?", new String[]{String.valueOf(((Organization) rawList.get(k)).rawContactId)})
                            .withSelection("_id = ?", new String[]{String.valueOf(((Organization) rawList.get(k)).dataId)})
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, givenName.getText().toString())
                            .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, familyName.getText().toString())
                            .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, middleName.getText().toString())
                            .build());
                }
            }
        }

        // Every path ends here with whatever operations the list holds. THREAD_POOL_EXECUTOR runs
        // the task in parallel on AsyncTask's shared pool instead of the serial default executor.
        new ContactUpdateHelper.ContactUpdateTask(editor.getActivity()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, operations);
    }
}
