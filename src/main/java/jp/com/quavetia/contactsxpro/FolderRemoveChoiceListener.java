/*
 * Records each tick of the remove-from-folder dialog in the boolean array it shares with
 * FolderRemoveConfirmListener, which reads that array on OK to pick the links to delete.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class FolderRemoveChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
   final GroupListFragment fragment;
   final boolean[] checkedItems;

   FolderRemoveChoiceListener(GroupListFragment fragment, boolean[] checkedItems) {
      this.fragment = fragment;
      this.checkedItems = checkedItems;
   }

   @Override
   public final void onClick(DialogInterface dialog, int index, boolean isChecked) {
      this.checkedItems[index] = isChecked;
   }
}
