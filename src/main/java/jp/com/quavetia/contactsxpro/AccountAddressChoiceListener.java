/*
 * Handles a tap in an account-choice dialog by passing the captured editor, key and four strings,
 * plus the rawContactId of the tapped row, to ContactEditorFragment.saveAddress.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class AccountAddressChoiceListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    final String key;
    final String value;
    final String kind;
    final String detail;
    final String extra;
    final List rows;

    AccountAddressChoiceListener(ContactEditorFragment editor, String key,
                                 String value, String str, String value4,
                                 String value5, List rows) {
        this.editor = editor;
        this.key = key;
        this.value = value;
        this.kind = str;
        this.detail = value4;
        this.extra = value5;
        this.rows = rows;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The tapped index picks the row directly, so rows must hold ContactRow entries in the
        // same order as the dialog items.
        ContactEditorFragment.saveAddress(editor, key, value, kind, detail, extra, ((ContactRow) rows.get(i)).rawContactId);
    }
}
