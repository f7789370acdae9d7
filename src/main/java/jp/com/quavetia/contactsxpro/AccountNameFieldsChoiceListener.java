/*
 * Handles a tap in an account-choice dialog by forwarding the captured editor, key and seven
 * strings, plus the tapped row's rawContactId, to ContactEditorFragment.saveAccountNameFields. The
 * constructor's value3 through value8 land in kind, detail and extra through extra4, in that
 * order.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;

final class AccountNameFieldsChoiceListener implements DialogInterface.OnClickListener {
    final ContactEditorFragment editor;
    final String key;
    final String value;
    final String kind;
    final String detail;
    final String extra;
    final String extra2;
    final String extra3;
    final String extra4;
    final List rows;

    AccountNameFieldsChoiceListener(ContactEditorFragment editor, String key,
                                    String value, String value3, String value4,
                                    String value5, String value6, String value7,
                                    String value8, List rows) {
        this.editor = editor;
        this.key = key;
        this.value = value;
        this.kind = value3;
        this.detail = value4;
        this.extra = value5;
        this.extra2 = value6;
        this.extra3 = value7;
        this.extra4 = value8;
        this.rows = rows;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The argument order must match saveAccountNameFields's parameters, with the rawContactId
        // of the ContactRow at index i last, so rows must follow the dialog's item order.
        ContactEditorFragment.saveAccountNameFields(editor, key, value, kind, detail, extra, extra2, extra3, extra4, ((ContactRow) rows.get(i)).rawContactId);
    }
}
