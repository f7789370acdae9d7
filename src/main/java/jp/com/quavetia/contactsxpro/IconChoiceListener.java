/*
 * Runs the icon menu opened from the group edit dialog: choose one of the grid icons, choose a
 * colour, or restore the default. Choices are written to the fragment's groupIconNo,
 * groupIconColor and colorPicker fields and shown on the dialog's iconView, and
 * GroupActionListener's OK handler reads those fields when saving.
 */
package jp.com.quavetia.contactsxpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.List;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

import net.margaritov.preference.colorpicker.ColorPickerPreference2;

final class IconChoiceListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;
   final ImageView iconView;
   final int iconNo;

   IconChoiceListener(GroupListFragment fragment, ImageView iconView, int iconNo) {
      this.fragment = fragment;
      this.iconView = iconView;
      this.iconNo = iconNo;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(which) {
      case 0: {
         // The grid is a list whose rows each hold five icons, filled by GroupIconAdapter around
         // the current icon number.
         List icons = ContactUtils.getGroupIconList(this.fragment.getActivity());
         AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity()).setTitle(this.fragment.getString(R.string.addGroupDialogTitle));
         GroupIconAdapter iconAdapter = new GroupIconAdapter(this.fragment.getActivity(), icons, this.iconView, this.iconNo);
         TaggedListView iconList = new TaggedListView(this.fragment.getActivity());
         iconList.setDivider(null);
         iconList.setFocusable(false);
         iconList.setClickable(false);
         iconList.setAdapter(iconAdapter);
         iconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Each row holds five icons; the clicked cell's id picks the column
               if(id == R.id.group_icon1) {
                  // Icon numbers count from 1 across rows: row 2, third cell gives 2 × 5 + 3 = 13.
                  // An id matching no cell leaves groupIconNo unchanged.
                  fragment.groupIconNo = position * 5 + 1;
               } else if(id == R.id.group_icon2) {
                  fragment.groupIconNo = position * 5 + 2;
               } else if(id == R.id.group_icon3) {
                  fragment.groupIconNo = position * 5 + 3;
               } else if(id == R.id.group_icon4) {
                  fragment.groupIconNo = position * 5 + 4;
               } else if(id == R.id.group_icon5) {
                  fragment.groupIconNo = position * 5 + 5;
               }

               iconView.setImageResource(ContactUtils.getGroupIconResId(fragment.getActivity(), fragment.groupIconNo));
               // Closes the grid dialog stored on the fragment below.
               if(fragment.iconDialog != null) {
                  fragment.iconDialog.dismiss();
               }

            }
         });
         builder.setView(iconList);
         // Stored before showing so the item click above can dismiss it.
         this.fragment.iconDialog = builder.create();
         this.fragment.iconDialog.show();
         return;
      }
      case 1:
         // The picker tints iconView directly and starts from the theme-resolved current colour;
         // its colour becomes groupIconColor when OK is pressed.
         this.fragment.colorPicker = new ColorPickerPreference2(this.fragment.getActivity(), this.iconView, ContactUtils.resolveIconColor(this.fragment.app, this.fragment.themeKey, this.fragment.groupIconColor));
         return;
      case 2:
         // Default: icon number 0 with the fixed colour -614926, and the picker dropped so OK
         // keeps this colour.
         this.fragment.groupIconNo = 0;
         this.fragment.groupIconColor = -614926;
         this.fragment.colorPicker = null;
         this.iconView.setImageResource(R.drawable.group_default_icon);
         this.iconView.setColorFilter(ContactUtils.resolveIconColor(this.fragment.app, this.fragment.themeKey, -614926), PorterDuff.Mode.SRC_IN);
         break;
      default:
         break;
      }
   }
}
