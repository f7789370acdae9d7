/*
 * Handles a tap in an account-choice dialog by passing the captured editor, key, value and kind,
 * with the tapped row's rawContactId, to ContactEditorFragment.saveNote.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class AccountNoteChoiceListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    final String key;
    final String value;
    final String kind;
    final List rows;

    AccountNoteChoiceListener(ContactEditorFragment editor, String key,
                              String value, String kind, List rows) {
        this.editor = editor;
        this.key = key;
        this.value = value;
        this.kind = kind;
        this.rows = rows;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Index i picks the row directly, so rows must hold ContactRow entries in dialog item
        // order; an index past its end makes List.get throw.
        ContactEditorFragment.saveNote(editor, key, value, kind, ((ContactRow) rows.get(i)).rawContactId);
    }
}
