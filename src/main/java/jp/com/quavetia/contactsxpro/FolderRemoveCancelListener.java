/*
 * Cancel handler for the remove-from-folder dialog; it does nothing, so the dialog just closes and
 * no folder link changes.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class FolderRemoveCancelListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;

   FolderRemoveCancelListener(GroupListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
