/*
 * Handles a tap in an account-choice dialog by passing the captured editor, key, value and kind,
 * with the tapped row's rawContactId, to ContactEditorFragment.saveAccountName.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class AccountNameChoiceListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    final String key;
    final String value;
    final String kind;
    /**
     * Indexed by the tapped position, so it must hold ContactRow entries in the dialog's item
     * order.
     */
    final List rows;

    AccountNameChoiceListener(ContactEditorFragment editor, String key,
                              String value, String str, List rows) {
        this.editor = editor;
        this.key = key;
        this.value = value;
        // The constructor's third string parameter is kept as kind.
        this.kind = str;
        this.rows = rows;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The chosen row's rawContactId is the same value ContactSaveListener writes as
        // RAW_CONTACT_ID.
        ContactEditorFragment.saveAccountName(editor, key, value, kind, ((ContactRow) rows.get(i)).rawContactId);
    }
}
