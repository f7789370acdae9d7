/*
 * Handles the two-item menu shown when a system group inside a folder is long-pressed, and hands
 * each choice back to GroupListFragment, which builds the dialogs.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class FolderActionListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;
   final int groupIndex;
   final int childIndex;
   final String title;
   final long groupId;

   FolderActionListener(GroupListFragment fragment, int groupIndex, int childIndex, String title, long groupId) {
      this.fragment = fragment;
      this.groupIndex = groupIndex;
      this.childIndex = childIndex;
      this.title = title;
      this.groupId = groupId;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // which follows the item order built in showGroupActionDialog: 0 opens the
      // remove-from-folder dialog with this child pre-ticked, 1 opens the rename dialog for the
      // group, and other values do nothing.
      switch(which) {
      case 0:
         this.fragment.showRemoveFromFolderDialog(this.groupIndex, this.childIndex);
         return;
      case 1:
         this.fragment.showRenameSystemGroupDialog(this.title, this.groupId);
         break;
      default:
         break;
      }
   }
}
