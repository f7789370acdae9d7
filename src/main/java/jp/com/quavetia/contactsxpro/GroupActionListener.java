/*
 * Acts on the menu shown when a non-system group is long-pressed: 0 edits the group's name and
 * icon, 1 deletes the group after a confirmation, and 2, listed only for rows inside a folder,
 * opens the remove-from-folder dialog. The edit dialog shares groupIconNo, groupIconColor and
 * colorPicker with GroupListFragment and IconChoiceListener; showGroupActionDialog seeds them from
 * the row before this menu opens, and the OK handler reads them back into a Backup for
 * GroupRenameTask. Deletion runs through GroupUpdateTask and, for a folder child, also drops the
 * folder link.
 */
package jp.com.quavetia.contactsxpro;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.com.quavetia.contactsxpro.model.Backup;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class GroupActionListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;
   final String groupName;
   final long groupId;
   final Map entry;
   final boolean isChildRow;
   final int groupIndex;
   final int childIndex;

   GroupActionListener(GroupListFragment fragment, String groupName, long groupId, Map entry, boolean isChildRow, int groupIndex, int childIndex) {
      this.fragment = fragment;
      this.groupName = groupName;
      this.groupId = groupId;
      this.entry = entry;
      this.isChildRow = isChildRow;
      this.groupIndex = groupIndex;
      this.childIndex = childIndex;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      switch(which) {
      case 0: {
         View dialogView = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.edit_groupname_dialog, null);
         final EditText nameField = (EditText)dialogView.findViewById(R.id.edittext);
         nameField.setText(this.groupName);
         final ImageView iconView = (ImageView)dialogView.findViewById(R.id.groupIcon);
         // Icon number 0 means no chosen icon, so the default drawable is shown instead of looking
         // one up.
         if(this.fragment.groupIconNo == 0) {
            iconView.setImageResource(R.drawable.group_default_icon);
         } else {
            iconView.setImageResource(ContactUtils.getGroupIconResId(this.fragment.getActivity(), this.fragment.groupIconNo));
         }

         iconView.setColorFilter(ContactUtils.resolveIconColor(this.fragment.app, this.fragment.themeKey, this.fragment.groupIconColor), PorterDuff.Mode.SRC_IN);
         // Tapping the icon opens the icon menu; IconChoiceListener then updates this same
         // iconView and the fragment's icon fields, which the OK handler below reads.
         iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               fragment.showIconMenu(iconView, fragment.groupIconNo);
            }
         });
         AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
         builder.setTitle(this.fragment.getString(R.string.editGroupNamePrompt));
         // These button listeners are placeholders; the real OK handler is attached in onShow,
         // where setting the button's own click listener replaces AlertDialog's handler, so the
         // dialog closes only when that handler calls dismiss.
         builder.setView(dialogView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int okWhich) {
            }
         }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int cancelWhich) {
            }
         });
         final AlertDialog editDialog = builder.create();
         editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface shownDialog) {
               editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View button) {
                     // showGroupActionDialog resets colorPicker to null, so it is set only if the
                     // colour option was chosen in this dialog; the picker's colour then replaces
                     // the stored one.
                     if(fragment.colorPicker != null) {
                        fragment.groupIconColor = fragment.colorPicker.getGroupIconColor();
                     }

                     Backup request = new Backup();
                     request.groupId = groupId;
                     request.title = nameField.getText().toString();
                     // String.valueOf turns the row's "no" value into the text GroupRenameTask
                     // parses back to an int when it updates an existing icon setting.
                     request.sortNo = String.valueOf((Object)entry.get("no"));
                     request.iconColor = fragment.groupIconColor;
                     request.iconNo = fragment.groupIconNo;
                     (new GroupListFragment.GroupRenameTask(fragment.getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Backup[]{request});
                     // The rename is only queued on the thread pool at this point; the provider
                     // update and settings write finish later in the background.
                     editDialog.dismiss();
                  }
               });
            }
         });
         editDialog.show();
         ContactUtils.showSoftInput(this.fragment.getActivity(), nameField);
         return;
      }
      case 1: {
         TextView messageView = new TextView(this.fragment.getActivity());
         // 10 dp converted to pixels, used as padding on all four sides of the message.
         int padding = ContactUtils.dpToPx(this.fragment.getActivity(), 10);
         messageView.setPadding(padding, padding, padding, padding);
         messageView.setText(this.fragment.getString(R.string.confirmDeleteText, this.groupName));
         TextViewCompat.setTextAppearance(messageView, android.R.style.TextAppearance_Medium);
         AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
         builder.setTitle(this.fragment.getString(R.string.deleteGroupPrompt));
         builder.setView(messageView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int okWhich) {
               ArrayList operations = new ArrayList<>();
               // The "_id = ?" selection with the group id limits the delete to this one group
               // row.
               operations.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(groupId)}).build());
               (new GroupListFragment.GroupUpdateTask(fragment.getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operations});
               // A row inside a folder also has a folder link; its link "id" from the row map goes
               // to removeFolderGroups.
               if(isChildRow) {
                  int linkId = (Integer)entry.get("id");
                  ArrayList<HashMap<String, Object>> removed = new ArrayList<>();
                  HashMap<String, Object> link = new HashMap<>();
                  link.put("id", linkId);
                  removed.add(link);
                  ContactUtils.removeFolderGroups(ContactsApplication.getInstance(), removed);
               }

               // The reload starts without waiting for the background delete; GroupUpdateTask
               // refreshes contacts when it finishes.
               fragment.reloadGroups();
            }
         }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int cancelWhich) {
            }
         });
         builder.create().show();
         return;
      }
      // Reached only from the three-item list that showGroupActionDialog builds for child rows;
      // passing childIndex pre-ticks this row.
      case 2:
         this.fragment.showRemoveFromFolderDialog(this.groupIndex, this.childIndex);
         break;
      default:
         break;
      }
   }
}
