/*
 * Placeholder OK handler for the system group rename dialog; RenameShowListener replaces the OK
 * button's click handler once the dialog shows, so the save does not happen here.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class RenameConfirmListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;

   RenameConfirmListener(GroupListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
