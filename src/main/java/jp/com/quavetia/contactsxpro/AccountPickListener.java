/*
 * Handles a tap in an account-choice dialog. The tapped index selects a ContactRow from the list
 * given at construction, and that row's account type, name and icon are copied into the fragment's
 * account views. The fragment then shows its non-Google account message, but only when three
 * things hold: the picked type is not "com.google", the application's stored account passes
 * ContactUtils.isValidAccount, and the "noSelectGoogleAccountMess" preference is still true (its
 * default).
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class AccountPickListener implements DialogInterface.OnClickListener {
    private final AddContactFragment fragment;
    /**
     * Raw list. Every element must be a ContactRow in the same order as the dialog items, since
     * onClick casts accounts.get(id).
     */
    private final List accounts;

    AccountPickListener(final AddContactFragment fragment, final List data) {
        this.fragment = fragment;
        accounts = data;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {

        final ContactRow row = (ContactRow) accounts.get(id);
        fragment.accountTitleView.setText(row.accountType);
        fragment.accountNameView.setText(row.accountName);
        if (row.note != null) {
            final PackageManager pm = fragment.getActivity().getPackageManager();
            // Under PackageManager.getDrawable's signature, note is the package name and type is
            // the resource id; the null means no ApplicationInfo is passed.
            fragment.accountImageView.setImageDrawable(pm.getDrawable(row.note, row.type, null));
        } else {
            // Clearing the image keeps an earlier account's icon from staying on screen.
            fragment.accountImageView.setImageDrawable(null);
        }

        // Google アカウント以外を選択した場合に通知
        if (!"com.google".equals(row.accountType) && ContactsApplication.getInstance() != null
                && ContactUtils.isValidAccount(ContactsApplication.getInstance().account)
                && fragment.prefs.getBoolean("noSelectGoogleAccountMess", true)) {
            fragment.showNoGoogleAccountMessage();
        }
    }
}
