/*
 * Dialog handler that puts the fragment's saved accountName and accountType back into the account
 * name and title views and resets the image to defaultPhotoDrawable. These are the same three
 * views AccountPickListener overwrites.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class RestoreFieldsListener implements DialogInterface.OnClickListener {
    private final AddContactFragment fragment;

    RestoreFieldsListener(final AddContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // 保存しておいたアカウント表示に戻す
        fragment.accountNameView.setText(fragment.accountName);
        fragment.accountTitleView.setText(fragment.accountType);
        fragment.accountImageView.setImageDrawable(fragment.defaultPhotoDrawable);
    }
}
