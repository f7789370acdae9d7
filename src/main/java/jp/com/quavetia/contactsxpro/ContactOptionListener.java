/*
 * Routes the options dialog's choice back into ContactDetailFragment, reading contactUri, contact
 * and the host activity from the fragment at tap time.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Index 0 runs copyContactInfo and index 1 shares the contact through ContactUtils. Other
 * indices do nothing.
 */
final class ContactOptionListener implements DialogInterface.OnClickListener {
    /**
     * Read on every tap, so the values shared are the fragment's current contactUri and contact,
     * not those at construction.
     */
    final ContactDetailFragment outer;

    ContactOptionListener(ContactDetailFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                outer.copyContactInfo();
                break;
            case 1:
                ContactUtils.shareContact(outer.getActivity(), outer.contactUri, outer.contact);
                break;
        }
    }
}
