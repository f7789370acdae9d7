/*
 * Cancel handler for the system group rename dialog; it does nothing, so the dialog closes with no
 * change.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class RenameCancelListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;

   RenameCancelListener(GroupListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
