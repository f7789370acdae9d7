/*
 * Handles a tap in an account-choice dialog by passing only the captured editor and key, plus the
 * tapped row's rawContactId, to ContactEditorFragment.saveOrganization.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class AccountOrganizationChoiceListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    final String key;
    final List rows;

    AccountOrganizationChoiceListener(ContactEditorFragment editor, String key, List rows) {
        this.editor = editor;
        this.key = key;
        this.rows = rows;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // rows must list ContactRow entries in dialog item order, since index i picks the row.
        ContactEditorFragment.saveOrganization(editor, key, ((ContactRow) rows.get(i)).rawContactId);
    }
}
