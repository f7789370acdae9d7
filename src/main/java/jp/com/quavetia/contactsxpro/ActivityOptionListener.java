package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Index 0 copies the contact's details and index 1 shares it through ContactUtils. Other
 * indices do nothing.
 */
final class ActivityOptionListener implements DialogInterface.OnClickListener {
    final ContactDetailFragment2 outer;

    ActivityOptionListener(ContactDetailFragment2 outer) {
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
