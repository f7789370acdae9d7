/*
 * Shows the contact groups as an expandable list whose top rows are groups not placed in any
 * folder plus user folders, each folder expanding to its visible linked groups. A
 * ContactSummaryLoader supplies the account groups; onLoadFinished combines them with folder links
 * and folders through buildGroupList into the index-aligned parentGroups and childGroups lists,
 * and setupAdapter binds them. Long presses open action dialogs, partly inline and partly through
 * the listener classes beside it, which call back into showRemoveFromFolderDialog,
 * showRenameSystemGroupDialog, showIconMenu and reloadGroups. In picker mode, set by one of the
 * four picker factories, taps return a pick through onActivityResult.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import jp.com.quavetia.contactsxpro.loader.ContactSummaryLoader;
import jp.com.quavetia.contactsxpro.model.Account2;
import jp.com.quavetia.contactsxpro.model.Backup;
import jp.com.quavetia.contactsxpro.model.CountStat;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.GroupFolder;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.view.ObservableExpandableListView;

import net.margaritov.preference.colorpicker.ColorPickerPreference2;

/**
 * It is its own loader callback, the list's scroll callback, and the SizeProvider that reports the
 * last scroll offset.
 */
public final class GroupListFragment extends Fragment implements LoaderManager.LoaderCallbacks, ScrollCallbacks, SizeProvider {
   /**
    * Static, so one scroll offset is shared by all instances and outlives a destroyed fragment;
    * getSize reports it.
    */
   private static int savedScrollY;
   private LinearLayout progressHeader;
   private View rootView = null;
   private int fontSize = 0;
   /**
    * Text size for the account and count labels, derived from fontSize in onCreate.
    */
   private long countTextSize = 0L;
   private String groupStyle = null;
   private int initState = 0;
   protected ContactSummaryLoader groupLoader = null;
   private ObservableExpandableListView listView = null;
   /**
    * Every group returned by the loader with its visible flag; read by isGroupChecked and by the
    * visibility dialog, which edits the flags in place.
    */
   private List<GroupEntry> accountGroups = null;
   /**
    * Detailed entries (title, account, count, icon, sort number) for the groups
    * ContactUtils.filterGroups keeps from accountGroups; null until the first non-empty load,
    * which several handlers test before acting.
    */
   private List<GroupEntry> systemGroups = null;
   private SimpleExpandableListAdapter adapter = null;
   /**
    * Top-level row maps; the key "groupfolderid" is -1 for a plain group and the folder id for a
    * folder.
    */
   private ArrayList<HashMap<String, Object>> parentGroups = null;
   /**
    * One child list per entry of parentGroups at the same index, so childGroups.get(groupPosition)
    * gives a row's children; the no-group row is inserted into both lists to keep this.
    */
   ArrayList<ArrayList<HashMap<String, Object>>> childGroups = null;
   private List<GroupFolder> folders = null;
   /**
    * Folder link rows, each tying a group id to a folder id and having its own link id, which the
    * remove paths use.
    */
   private List<CountStat> folderGroups = null;
   /**
    * Set before opening the rearrange screen so onResume reloads once on return.
    */
   boolean reloadOnResume = false;
   private ContentObserver groupObserver = null;
   /**
    * Member counts of groups inside folders, keyed by group id; buildGroupList fills it and
    * onLoadFinished copies the counts into the child rows.
    */
   HashMap<Long, Integer> groupCounts = null;
   private int textColor = 0;
   private int dividerColor = 0;
   private boolean dividerEnabled = true;
   private boolean showNoGroup = false;
   private boolean contactPicker = false;
   private boolean shimejiPicker = false;
   private boolean blockCallPicker = false;
   private boolean callTimerPicker = false;
   /**
    * Request codes 0 to 3 tell the four picker flows apart in onActivityResult.
    */
   private int requestContactPicker = 0;
   private int requestShimejiPicker = 1;
   private int requestBlockPicker = 2;
   private int requestTimerPicker = 3;
   /**
    * themeKey, groupIconNo, groupIconColor, app, colorPicker and iconDialog are package-visible
    * because GroupActionListener and IconChoiceListener read and write them while a dialog is
    * open.
    */
   String themeKey = null;
   /**
    * 0 means the default group icon; otherwise the number chosen in IconChoiceListener's grid.
    */
   int groupIconNo = 0;
   int groupIconColor = 0;
   /**
    * Colour used only by the folder edit dialog, kept apart from groupIconColor used by the group
    * dialogs.
    */
   private int dialogIconColor = 0;
   ContactsApplication app = null;
   /**
    * Holds the colour picker opened in the current edit dialog, whose colour is taken on OK; the
    * edit dialogs reset it to null when they open.
    */
   ColorPickerPreference2 colorPicker = null;
   private boolean showGroupIcon = true;
   AlertDialog iconDialog = null;
   /**
    * Target URI from the contact picker's arguments, handed back with the picked contact.
    */
   private String pickerUri = null;
   private boolean lineBreak = false;
   private boolean showAccount = true;
   private boolean showCount = true;

   /**
    * Rebuilds both list levels and rebinds the adapter each time a load finishes; the progress
    * header is hidden in both branches.
    */
   @Override
   public final void onLoadFinished(Loader loader, Object result) {
      Map data = (Map)result;
      // A reset loader's result is not used; only the progress header is hidden.
      if(!loader.isReset()) {
         // A missing or empty DATA list leaves accountGroups and systemGroups as they were, so the
         // rebuild below uses the last loaded data (null before any).
         if(data != null && (List)data.get("DATA") != null && ((List)data.get("DATA")).size() > 0) {
            this.accountGroups = (List<GroupEntry>)data.get("DATA");
            this.systemGroups = ContactUtils.loadGroupDetails(ContactsApplication.getInstance(), ContactUtils.filterGroups(this.accountGroups));
         }

         // Folder links are read before buildGroupList, which uses them to keep foldered groups
         // off the top level.
         this.folderGroups = ContactUtils.loadFolderGroups(ContactsApplication.getInstance());
         this.parentGroups = this.buildGroupList();
         ArrayList<ArrayList<HashMap<String, Object>>> children = new ArrayList<>();

         // For each top row, collect the links whose folder id equals the row's "groupfolderid"
         // and whose group is visible; plain group rows carry -1 there.
         for(int parentIndex = 0; parentIndex < this.parentGroups.size(); ++parentIndex) {
            ArrayList<HashMap<String, Object>> folderChildren = new ArrayList<>();

            for(int linkIndex = 0; linkIndex < this.folderGroups.size(); ++linkIndex) {
               if(this.parentGroups.get(parentIndex).get("groupfolderid") != null && ((Integer)this.parentGroups.get(parentIndex).get("groupfolderid")).intValue() == this.folderGroups.get(linkIndex).folderId && this.isGroupChecked(this.folderGroups.get(linkIndex).groupId)) {
                  long groupId = this.folderGroups.get(linkIndex).groupId;
                  HashMap<String, Object> child = new HashMap<>();
                  // "id" is the link row's id, used by the remove dialogs; "groupid" is the
                  // contact group it points to.
                  child.put("id", this.folderGroups.get(linkIndex).id);
                  child.put("groupid", groupId);
                  child.put("parentgroupid", this.folderGroups.get(linkIndex).folderId);
                  // Title, account, icon and sort number come from the matching systemGroups
                  // entry; the count comes from groupCounts, which buildGroupList filled for
                  // groups held in folders.
                  this.fillGroupDetails(child, this.folderGroups.get(linkIndex).groupId);
                  child.put("count", this.groupCounts.get(groupId));
                  folderChildren.add(child);
               }
            }

            // Added even when empty, so every parent index has a child list.
            children.add(folderChildren);
         }

         this.childGroups = children;
         // The no-group row appears only outside all four picker modes and goes first in both
         // lists so their indexes stay aligned; e.g. three top rows become four, with the old row
         // 0 now at 1.
         if(this.showNoGroup && !this.contactPicker && !this.shimejiPicker && !this.blockCallPicker && !this.callTimerPicker && this.parentGroups != null && this.childGroups != null) {
            HashMap<String, Object> noGroup = new HashMap<>();
            noGroup.put("groupfolderid", -1);
            noGroup.put("groupid", -1L);
            noGroup.put("title", this.getString(R.string.noGroupTitle));
            // The empty account name makes getGroupView skip the account and count labels, so the
            // string "count" here is not read as a number.
            noGroup.put("accountname", "");
            noGroup.put("accounttype", "");
            noGroup.put("systemid", "");
            noGroup.put("count", "");
            // noGroupFlag makes setGroupIcon hide the icon and keeps the row out of
            // rearrangeGroups.
            noGroup.put("noGroupFlag", Boolean.TRUE);
            this.parentGroups.add(0, noGroup);
            this.childGroups.add(0, new ArrayList<HashMap<String, Object>>());
         }

         this.setupAdapter();
         this.hideProgress();
      } else {
         this.hideProgress();
      }
   }

   /**
    * Writes a group's new title and icon setting off the main thread; its one parameter is a
    * Backup built by GroupActionListener's edit dialog. The context is held weakly so a running
    * task does not keep a closed screen reachable.
    */
   static final class GroupRenameTask extends AsyncTask {
      private WeakReference<Context> weakContext;

      GroupRenameTask(Context context) {
         this.weakContext = new WeakReference<>(context);
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         Backup request = ((Backup[])params)[0];
         String title;
         int iconNo;
         String sortNo;
         int iconColor;
         long groupId;
         // A null request falls through with group id 0 and null title and sort number.
         if(request != null) {
            groupId = request.groupId;
            title = request.title;
            sortNo = request.sortNo;
            iconColor = request.iconColor;
            iconNo = request.iconNo;
         } else {
            iconNo = 0;
            iconColor = 0;
            sortNo = null;
            title = null;
            groupId = 0L;
         }

         try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The title changes through one update on the Groups table limited by "_id = ?".
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(groupId)}).withValue("title", title).build());
            Context context = this.weakContext.get();
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // With no icon setting row for the group, one is inserted; otherwise it is updated
            // together with the sort number parsed from the row's "no" text.
            if(ContactUtils.getGroupSetting(context, groupId) == null) {
               ContactUtils.insertGroupSetting(context, groupId, iconNo, iconColor);
            } else {
               ContactUtils.updateGroupSetting(context, groupId, iconNo, iconColor, Integer.parseInt(sortNo));
            }
         } catch (Exception e) {
            // Any failure in the batch or the settings write is printed, and contacts are
            // refreshed straight away if the context still exists.
            e.printStackTrace();
            Context context = this.weakContext.get();
            if(context != null) {
               ContactUtils.refreshContacts(context);
            }
         }

         return null;
      }

      /**
       * Runs on the main thread after doInBackground, whether or not it failed, and refreshes
       * contacts if the context is still alive.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Context context = this.weakContext.get();
         if(context != null) {
            ContactUtils.refreshContacts(context);
         }

      }
   }

   /**
    * Applies one batch of ContentProviderOperations to the contacts provider off the main thread;
    * used for group deletion and visibility changes, and only the first list passed to execute is
    * applied.
    */
   static final class GroupUpdateTask extends AsyncTask {
      private WeakReference<Context> context;

      GroupUpdateTask(Context context) {
         this.context = new WeakReference<>(context);
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.applyOperations((ArrayList[])params);
      }

      private Void applyOperations(ArrayList<ContentProviderOperation>... operationLists) {
         ArrayList<ContentProviderOperation> operations = operationLists[0];

         try {
            // A failure is printed and swallowed; onPostExecute still refreshes contacts.
            this.context.get().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return null;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Context context = this.context.get();
         if(context != null) {
            ContactUtils.refreshContacts(context);
         }

      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
      // The font size defaults to 18 when the preference is unset.
      this.fontSize = prefs.getInt("fontsize", 18);
      this.showGroupIcon = prefs.getBoolean("showGroupIcon", true);
      this.showAccount = prefs.getBoolean("showAccount", true);
      this.showCount = prefs.getBoolean("showCount", true);
      this.app = (ContactsApplication)this.getActivity().getApplication();
      // Arguments come from the four picker factories; a fragment created without them browses
      // normally.
      if(this.getArguments() != null) {
         this.contactPicker = this.getArguments().getBoolean("CONTACT_PICKER");
         this.shimejiPicker = this.getArguments().getBoolean("CONTACT_PICKER_SHIMEJI");
         this.blockCallPicker = this.getArguments().getBoolean("pickBlockCallNumberGroup");
         this.callTimerPicker = this.getArguments().getBoolean("pickCallTimerNumberGroup");
         this.pickerUri = this.getArguments().getString("CONTACT_PICKER_URI");
         // Any picker flag removes the options menu and loads the saved theme colour into the
         // application object, plus the custom background colour under theme "2".
         if(this.contactPicker || this.shimejiPicker || this.blockCallPicker || this.callTimerPicker) {
            this.setHasOptionsMenu(false);
            this.app.themeColor = prefs.getString("theme_color", "0");
            if("2".equals(this.app.getThemeType())) {
               this.app.backgroundColor = prefs.getInt("key_test_color3", Color.BLACK);
            }
         }
      }

      this.themeKey = this.app.getThemeType();
      // Theme "2" reads the text colour, divider toggle and divider colour from preferences, using
      // the defaults shown when unset.
      if("2".equals(this.app.getThemeType())) {
         this.textColor = prefs.getInt("key_test_color2", Color.WHITE);
         this.dividerEnabled = prefs.getBoolean("key_test_color5_enabled", true);
         this.dividerColor = prefs.getInt("key_test_color5", 1777857523);
      } else {
         // The other themes use black for both text and divider.
         this.textColor = Color.BLACK;
         this.dividerColor = Color.BLACK;
      }

      // Account and count text is about two thirds of the name size: fontSize 18 gives
      // Math.round(11.88) = 12.
      this.countTextSize = Math.round(this.fontSize * 0.66);
      // Values "0" to "3" pick how applySystemGroupStyle marks system group names.
      this.groupStyle = prefs.getString("systemGroupStyle", "0");
      this.showNoGroup = prefs.getBoolean("isShowNoGroup", false);
      this.lineBreak = prefs.getBoolean("lineBreak", false);
      // The Handler is created here on the main thread, so onChange and the reload it triggers run
      // there.
      this.groupObserver = new ContentObserver(new Handler()) {
         @Override
         public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            GroupListFragment.this.reloadGroups();
         }
      };
      // Unregistered in onDestroy.
      ContactUtils.registerContentObserver(this.getActivity(), this.groupObserver, ContactsContract.Groups.CONTENT_SUMMARY_URI);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      this.rootView = inflater.inflate(R.layout.fragment1, container, false);
      // In picker mode the root gets an opaque background: the custom colour under theme "2",
      // otherwise white.
      if(this.contactPicker || this.shimejiPicker || this.blockCallPicker || this.callTimerPicker) {
         LinearLayout baseLayout = (LinearLayout)this.rootView.findViewById(R.id.baseLayout);
         if(this.app != null && "2".equals(this.app.getThemeType())) {
            baseLayout.setBackgroundColor(this.app.backgroundColor);
         } else {
            baseLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.white));
         }
      }

      this.progressHeader = (LinearLayout)this.rootView.findViewById(R.id.linlaHeaderProgress);
      this.listView = (ObservableExpandableListView)this.rootView.findViewById(R.id.list);
      this.listView.setScrollViewCallbacks(this);
      ContactUtils.prepareListView();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
      // Divider: removed when ContactUtils.isDividerHidden says so, a 1-pixel custom colour under
      // theme "2" when enabled, otherwise the list's default.
      if(this.app != null && ContactUtils.isDividerHidden(this.app, prefs)) {
         this.listView.setDivider(null);
      } else if(this.app != null && "2".equals(this.app.getThemeType()) && this.dividerEnabled) {
         this.listView.setDivider(new ColorDrawable(this.dividerColor));
         this.listView.setDividerHeight(1);
      }

      // Returning false lets the list still expand or collapse the tapped row; folder rows do only
      // that, while plain group rows (folder id -1) also open the member screen once systemGroups
      // has loaded.
      this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
         @Override
         public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
            Map group = (Map)GroupListFragment.this.parentGroups.get(groupPosition);
            if(GroupListFragment.this.systemGroups != null && ((Integer)group.get("groupfolderid")).intValue() == -1) {
               Intent intent = new Intent(GroupListFragment.this.getActivity(), GroupMemberActivity.class);
               intent.putExtra("ID", (Long)group.get("groupid"));
               intent.putExtra("ACCOUNT_TYPE", (String)group.get("accounttype"));
               intent.putExtra("ACCOUNT_NAME", (String)group.get("accountname"));
               // The whole current structure travels with the intent as serializable ArrayLists of
               // HashMaps.
               intent.putExtra("PARENT_LIST", GroupListFragment.this.parentGroups);
               intent.putExtra("CHILDREN_LIST", GroupListFragment.this.childGroups);
               intent.putExtra("TITLE", (String)group.get("title"));
               intent.putExtra("ICON_NO", (Integer)group.get("iconNo"));
               intent.putExtra("ICON_COLOR", (Integer)group.get("iconColor"));
               // Rows whose systemid is "Contacts" open read-only.
               intent.putExtra("IS_READ_ONLY", "Contacts".equals(group.get("systemid")));
               // The first set picker flag decides the extra and the request code; with none set,
               // the member screen opens with a shared-element transition on the row's name.
               if(GroupListFragment.this.contactPicker) {
                  intent.putExtra("CONTACT_PICKER", GroupListFragment.this.contactPicker);
                  GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestContactPicker);
               } else if(GroupListFragment.this.shimejiPicker) {
                  intent.putExtra("CONTACT_PICKER_SHIMEJI_GROUP", GroupListFragment.this.shimejiPicker);
                  GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestShimejiPicker);
               } else if(GroupListFragment.this.blockCallPicker) {
                  intent.putExtra("pickBlockCallNumberGroup", GroupListFragment.this.blockCallPicker);
                  GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestBlockPicker);
               } else if(GroupListFragment.this.callTimerPicker) {
                  intent.putExtra("pickCallTimerNumberGroup", GroupListFragment.this.callTimerPicker);
                  GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestTimerPicker);
               } else {
                  ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GroupListFragment.this.getActivity(), view.findViewById(R.id.name), GroupListFragment.this.getString(R.string.trans_name2));
                  ActivityCompat.startActivity(GroupListFragment.this.getActivity(), intent, options.toBundle());
               }
            }

            return false;
         }
      });
      // Same as the group click but for a group inside a folder, marked with CHILDREN_FLAG.
      this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
         @Override
         public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            Map child = (Map)((ArrayList)GroupListFragment.this.childGroups.get(groupPosition)).get(childPosition);
            Intent intent = new Intent(GroupListFragment.this.getActivity(), GroupMemberActivity.class);
            intent.putExtra("ID", (Long)child.get("groupid"));
            intent.putExtra("ACCOUNT_TYPE", (String)child.get("accounttype"));
            intent.putExtra("ACCOUNT_NAME", (String)child.get("accountname"));
            intent.putExtra("CHILDREN_FLAG", true);
            intent.putExtra("PARENT_LIST", GroupListFragment.this.parentGroups);
            intent.putExtra("CHILDREN_LIST", GroupListFragment.this.childGroups);
            intent.putExtra("TITLE", (String)child.get("title"));
            intent.putExtra("ICON_NO", (Integer)child.get("iconNo"));
            intent.putExtra("ICON_COLOR", (Integer)child.get("iconColor"));
            intent.putExtra("IS_READ_ONLY", "Contacts".equals(child.get("systemid")));
            if(GroupListFragment.this.contactPicker) {
               intent.putExtra("CONTACT_PICKER", GroupListFragment.this.contactPicker);
               GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestContactPicker);
            } else if(GroupListFragment.this.shimejiPicker) {
               intent.putExtra("CONTACT_PICKER_SHIMEJI_GROUP", GroupListFragment.this.shimejiPicker);
               GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestShimejiPicker);
            } else if(GroupListFragment.this.blockCallPicker) {
               intent.putExtra("pickBlockCallNumberGroup", GroupListFragment.this.blockCallPicker);
               GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestBlockPicker);
            } else if(GroupListFragment.this.callTimerPicker) {
               intent.putExtra("pickCallTimerNumberGroup", GroupListFragment.this.callTimerPicker);
               GroupListFragment.this.startActivityForResult(intent, GroupListFragment.this.requestTimerPicker);
            } else {
               ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GroupListFragment.this.getActivity(), view.findViewById(R.id.name), GroupListFragment.this.getString(R.string.trans_name2));
               ActivityCompat.startActivity(GroupListFragment.this.getActivity(), intent, options.toBundle());
            }

            return false;
         }
      });
      // && binds before ||, so long presses work unless the contact or shimeji picker is set
      // without the block-call or call-timer picker; e.g. contactPicker alone turns them off,
      // blockCallPicker alone keeps them.
      if(!this.contactPicker && !this.shimejiPicker || this.blockCallPicker || this.callTimerPicker) {
         this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
               // The flat position is unpacked into group index, child index and type; type 0 is a
               // group row, 1 a child row, and other types fall through to return true.
               long packedPosition = ((ExpandableListView)parent).getExpandableListPosition(position);
               final int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
               int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
               int positionType = ExpandableListView.getPackedPositionType(packedPosition);
               final HashMap groupMap = (HashMap)GroupListFragment.this.parentGroups.get(groupPosition);
               if(positionType == 0) {
                  // A folder row gets the six-item folder menu below once groups are loaded; any
                  // other top row goes to showGroupActionDialog.
                  if(GroupListFragment.this.systemGroups != null && ((Integer)groupMap.get("groupfolderid")).intValue() != -1) {
                     // The folder id is widened to long for the intent extra, updateGroupFolder
                     // and deleteGroupFolder.
                     final long folderId = ((Integer)groupMap.get("groupfolderid")).intValue();
                     final String folderTitle = (String)groupMap.get("title");
                     AlertDialog.Builder builder = new AlertDialog.Builder(GroupListFragment.this.getActivity());
                     builder.setTitle(GroupListFragment.this.getString(R.string.selectDialogMess));
                     // The item order defines the cases below: show contacts, add groups, remove
                     // groups, rearrange, edit folder, delete folder.
                     builder.setItems(new CharSequence[]{GroupListFragment.this.getString(R.string.showGroupContacts), GroupListFragment.this.getString(R.string.addGroupFoler), GroupListFragment.this.getString(R.string.removeGroupFoler), GroupListFragment.this.getString(R.string.rearrange), GroupListFragment.this.getString(R.string.editGroupFoler), GroupListFragment.this.getString(R.string.deleteGroupFoler)}, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                           switch(which) {
                           case 0:
                              // Shows the contacts of all groups in the folder at once by passing
                              // their ids as GROUP_ID_LIST.
                              if(GroupListFragment.this.childGroups != null && GroupListFragment.this.childGroups.size() > groupPosition) {
                                 ArrayList folderChildren = (ArrayList)GroupListFragment.this.childGroups.get(groupPosition);
                                 if(folderChildren != null) {
                                    ArrayList groupIds = new ArrayList<>();

                                    for(int i = 0; i < folderChildren.size(); ++i) {
                                       groupIds.add((Long)((HashMap)folderChildren.get(i)).get("groupid"));
                                    }

                                    Intent intent = new Intent(GroupListFragment.this.getActivity(), GroupMemberActivity.class);
                                    intent.putExtra("GROUP_ID_LIST", groupIds);
                                    intent.putExtra("FOLDER_ID", folderId);
                                    intent.putExtra("TITLE", folderTitle);
                                    GroupListFragment.this.startActivity(intent);
                                 }
                                 return;
                              }
                              break;
                           case 1: {
                              // Only groups without any folder link are offered.
                              final List groups = GroupListFragment.this.getGroupsOutsideFolders();
                              CharSequence[] items = new CharSequence[groups.size()];
                              final boolean[] checkedItems = new boolean[groups.size()];

                              for(int i = 0; i < groups.size(); ++i) {
                                 // Each item shows the title over the account name.
                                 items[i] = ((GroupEntry)groups.get(i)).title + "\n" + ((GroupEntry)groups.get(i)).accountName;
                              }

                              AlertDialog.Builder addBuilder = new AlertDialog.Builder(GroupListFragment.this.getActivity());
                              addBuilder.setTitle(GroupListFragment.this.getString(R.string.addGroupToFolderTitle));
                              addBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface choiceDialog, int index, boolean isChecked) {
                                    checkedItems[index] = isChecked;
                                 }
                              });
                              addBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface okDialog, int okWhich) {
                                    List<Map<String, Object>> selected = new ArrayList<>();

                                    // Index i of the ticks matches index i of groups, both sized
                                    // from the same list; each ticked group becomes a link entry
                                    // for this folder.
                                    for(int i = 0; i < checkedItems.length; ++i) {
                                       if(checkedItems[i]) {
                                          Map<String, Object> entry = new HashMap<>();
                                          entry.put("groupid", ((GroupEntry)groups.get(i)).groupId);
                                          entry.put("groupfolderid", (Integer)groupMap.get("groupfolderid"));
                                          entry.put("title", ((GroupEntry)groups.get(i)).title);
                                          entry.put("accountname", ((GroupEntry)groups.get(i)).accountName);
                                          entry.put("accounttype", ((GroupEntry)groups.get(i)).accountType);
                                          entry.put("systemid", ((GroupEntry)groups.get(i)).systemId);
                                          selected.add(entry);
                                       }
                                    }

                                    ContactUtils.addFolderGroups(ContactsApplication.getInstance(), selected);
                                    ContactUtils.refreshContacts(GroupListFragment.this.getActivity());
                                    GroupListFragment.this.reloadGroups();
                                 }
                              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface cancelDialog, int cancelWhich) {
                                 }
                              });
                              addBuilder.create().show();
                              return;
                           }
                           case 2:
                              // -1 opens the remove dialog with nothing pre-ticked.
                              GroupListFragment.this.showRemoveFromFolderDialog(groupPosition, -1);
                              return;
                           case 3: {
                              // Flagged first so onResume reloads when the rearrange screen
                              // returns; the screen gets this folder's child rows.
                              GroupListFragment.this.reloadOnResume = true;
                              Intent intent = new Intent(GroupListFragment.this.getActivity(), FolderGroupOrderActivity.class);
                              intent.putExtra("DATA_MAP", (ArrayList)GroupListFragment.this.childGroups.get(groupPosition));
                              GroupListFragment.this.startActivity(intent);
                              return;
                           }
                           case 4: {
                              // The folder's stored colour seeds the dialog's icon colour.
                              if(groupMap.get("iconColor") != null) {
                                 GroupListFragment.this.dialogIconColor = (Integer)groupMap.get("iconColor");
                              }

                              // Cleared so a picker from an earlier dialog does not supply this
                              // folder's colour.
                              GroupListFragment.this.colorPicker = null;
                              View dialogView = LayoutInflater.from(GroupListFragment.this.getActivity()).inflate(R.layout.edit_foldername_dialog, null);
                              final EditText nameField = (EditText)dialogView.findViewById(R.id.edittext);
                              nameField.setText(folderTitle);
                              final ImageView folderIcon = (ImageView)dialogView.findViewById(R.id.folderIcon);
                              folderIcon.setImageResource(R.drawable.folder);
                              folderIcon.setColorFilter(ContactUtils.resolveIconColor(GroupListFragment.this.app, GroupListFragment.this.themeKey, GroupListFragment.this.dialogIconColor), PorterDuff.Mode.SRC_IN);
                              // Tapping the folder icon offers a custom colour or the default.
                              folderIcon.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public final void onClick(View iconView) {
                                    CharSequence[] colorItems = new CharSequence[]{GroupListFragment.this.getString(R.string.selectFolderIconColor), GroupListFragment.this.getString(R.string.selectGroupIconDefault)};
                                    AlertDialog.Builder colorBuilder = new AlertDialog.Builder(GroupListFragment.this.getActivity());
                                    colorBuilder.setTitle(GroupListFragment.this.getString(R.string.selectDialogMess));
                                    colorBuilder.setItems(colorItems, new DialogInterface.OnClickListener() {
                                       @Override
                                       public final void onClick(DialogInterface colorDialog, int colorWhich) {
                                          switch(colorWhich) {
                                          case 0:
                                             // The picker gets the icon view and the current
                                             // colour; its choice is read back through
                                             // getGroupIconColor when OK is pressed.
                                             GroupListFragment.this.colorPicker = new ColorPickerPreference2(GroupListFragment.this.getActivity(), folderIcon, ContactUtils.resolveIconColor(GroupListFragment.this.app, GroupListFragment.this.themeKey, GroupListFragment.this.dialogIconColor));
                                             return;
                                          case 1:
                                             // Default colour: the fixed value -614926 is stored
                                             // and the picker dropped, so OK saves this value.
                                             GroupListFragment.this.dialogIconColor = -614926;
                                             GroupListFragment.this.colorPicker = null;
                                             folderIcon.setColorFilter(ContactUtils.resolveIconColor(GroupListFragment.this.app, GroupListFragment.this.themeKey, GroupListFragment.this.dialogIconColor), PorterDuff.Mode.SRC_IN);
                                             break;
                                          default:
                                             break;
                                          }
                                       }
                                    });
                                    colorBuilder.create().show();
                                 }
                              });
                              AlertDialog.Builder editBuilder = new AlertDialog.Builder(GroupListFragment.this.getActivity());
                              editBuilder.setTitle(GroupListFragment.this.getString(R.string.editGroupFoler));
                              editBuilder.setView(dialogView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface okDialog, int okWhich) {
                                 }
                              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface cancelDialog, int cancelWhich) {
                                 }
                              });
                              final AlertDialog editDialog = editBuilder.create();
                              editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                 @Override
                                 public final void onShow(DialogInterface shownDialog) {
                                    // Set the listener here so an empty name does not save
                                    editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public final void onClick(View button) {
                                          // The picker's colour replaces dialogIconColor whenever
                                          // a picker was opened in this dialog.
                                          String name = nameField.getText().toString();
                                          if(GroupListFragment.this.colorPicker != null) {
                                             GroupListFragment.this.dialogIconColor = GroupListFragment.this.colorPicker.getGroupIconColor();
                                          }

                                          if(!TextUtils.isEmpty(name)) {
                                             ContactUtils.updateGroupFolder(GroupListFragment.this.getActivity(), nameField.getText().toString(), folderId, GroupListFragment.this.dialogIconColor);
                                             ContactUtils.refreshContacts(GroupListFragment.this.getActivity());
                                             GroupListFragment.this.reloadGroups();
                                          }

                                          // The dialog closes whether or not the name was saved.
                                          editDialog.dismiss();
                                       }
                                    });
                                 }
                              });
                              editDialog.show();
                              ContactUtils.showSoftInput(GroupListFragment.this.getActivity(), nameField);
                              return;
                           }
                           case 5: {
                              TextView messageView = new TextView(GroupListFragment.this.getActivity());
                              int padding = ContactUtils.dpToPx(GroupListFragment.this.getActivity(), 10);
                              messageView.setPadding(padding, padding, padding, padding);
                              messageView.setText(GroupListFragment.this.getString(R.string.confirmDeleteText, folderTitle));
                              TextViewCompat.setTextAppearance(messageView, android.R.style.TextAppearance_Medium);
                              AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(GroupListFragment.this.getActivity());
                              deleteBuilder.setTitle(GroupListFragment.this.getString(R.string.deleteGroupPrompt));
                              deleteBuilder.setView(messageView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface okDialog, int okWhich) {
                                    // The folder's child maps carry each link "id", so they serve
                                    // directly as the list of links to remove before the folder
                                    // row itself is deleted.
                                    ArrayList folderChildren = (ArrayList)GroupListFragment.this.childGroups.get(groupPosition);
                                    // Skipped when the fragment is no longer attached; the removal
                                    // itself works on the application context.
                                    if(GroupListFragment.this.getActivity() != null) {
                                       ContactUtils.removeFolderGroups(ContactsApplication.getInstance(), folderChildren);
                                       ContactUtils.deleteGroupFolder(ContactsApplication.getInstance(), folderId);
                                       ContactUtils.refreshContacts(ContactsApplication.getInstance());
                                       GroupListFragment.this.reloadGroups();
                                    }

                                 }
                              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface cancelDialog, int cancelWhich) {
                                 }
                              });
                              deleteBuilder.create().show();
                              break;
                           }
                           default:
                              break;
                           }
                        }
                     });
                     builder.create().show();
                  } else {
                     // Plain group rows, and any top row before groups are loaded.
                     GroupListFragment.this.showGroupActionDialog(groupMap, groupPosition, childPosition, false, positionType);
                  }
               } else if(positionType == 1) {
                  // Child rows: a group inside a folder, offered the extra remove option.
                  Map childMap = (Map)((ArrayList)GroupListFragment.this.childGroups.get(groupPosition)).get(childPosition);
                  GroupListFragment.this.showGroupActionDialog(childMap, groupPosition, childPosition, true, positionType);
               }

               // Returning true consumes the long press, so no click is delivered after it.
               return true;
            }
         });
      }

      // When the view is rebuilt after data has loaded, the adapter is bound right away instead of
      // waiting for a new load.
      if(this.systemGroups != null) {
         this.setupAdapter();
      }

      return this.rootView;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Shows the progress header and starts, or reconnects to, loader 1; an IllegalStateException
      // from the loader manager is printed and the list stays empty.
      if(this.initState == 0) {
         this.progressHeader.setVisibility(View.VISIBLE);

         try {
            this.getLoaderManager().initLoader(1, null, this);
         } catch (IllegalStateException e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public final int getSize() {
      return savedScrollY;
   }

   /**
    * Keeps the loader; onLoadFinished asks the loader it is handed whether it has been reset, as a
    * rebuilt screen gets the kept loader's result without this call.
    */
   @Override
   public final Loader onCreateLoader(int id, Bundle args) {
      this.groupLoader = new ContactSummaryLoader(this.getActivity());
      return this.groupLoader;
   }

   @Override
   public final void onLoaderReset(Loader loader) {
   }

   /**
    * Keeps the soft keyboard hidden. Also reloads once if a screen opened from here asked for it.
    */
   @Override
   public final void onResume() {
      super.onResume();
      this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      if(this.reloadOnResume) {
         this.reloadOnResume = false;
         this.reloadGroups();
      }

      // Records the current scroll offset so getSize reports it.
      if(this.listView != null) {
         savedScrollY = this.listView.getCurrentScrollY();
      }

   }

   /**
    * Builds the top rows: first each system group not in a folder, then each folder inserted at
    * its own sort position. Example: with three group rows, a folder with sort number 1 gives [g0,
    * F1, g1, g2]; one with 7 then cannot fit at index 7 of four rows and goes first: [F7, g0, F1,
    * g1, g2].
    */
   private ArrayList<HashMap<String, Object>> buildGroupList() {
      // When detached, the folders from the last build are reused.
      if(this.getActivity() != null) {
         this.folders = ContactUtils.loadGroupFolders(this.getActivity());
      }

      // Recreated on every build, so counts of groups that left a folder do not linger.
      this.groupCounts = new HashMap<>();
      ArrayList<HashMap<String, Object>> groups = new ArrayList<>();
      if(this.systemGroups != null) {
         for(int i = 0; i < this.systemGroups.size(); ++i) {
            long groupId = this.systemGroups.get(i).groupId;
            // A group with a folder link is kept off the top level; only its count is remembered
            // for its child row.
            if(!ContactUtils.containsGroup(this.folderGroups, groupId)) {
               HashMap<String, Object> group = new HashMap<>();
               group.put("groupfolderid", -1);
               group.put("groupid", groupId);
               group.put("title", this.systemGroups.get(i).title);
               group.put("accountname", this.systemGroups.get(i).accountName);
               group.put("accounttype", this.systemGroups.get(i).accountType);
               group.put("systemid", this.systemGroups.get(i).systemId);
               group.put("count", this.systemGroups.get(i).count);
               group.put("iconNo", this.systemGroups.get(i).iconNo);
               group.put("iconColor", this.systemGroups.get(i).iconColor);
               group.put("no", this.systemGroups.get(i).sortNo);
               groups.add(group);
            } else {
               this.groupCounts.put(groupId, this.systemGroups.get(i).count);
            }
         }
      }

      if(this.folders != null) {
         for(int i = 0; i < this.folders.size(); ++i) {
            HashMap<String, Object> folder = new HashMap<>();
            int sortNo;
            // Sort number 999999999 is placed as 0, at the front.
            if(this.folders.get(i).sortNo == 999999999) {
               sortNo = 0;
            } else {
               sortNo = this.folders.get(i).sortNo;
            }

            folder.put("groupfolderid", this.folders.get(i).id);
            folder.put("title", this.folders.get(i).title);
            folder.put("groupvisible", this.folders.get(i).groupVisible);
            folder.put("iconColor", this.folders.get(i).iconColor);
            folder.put("no", sortNo);

            // ArrayList.add accepts indexes 0 to size; a larger one throws and the folder goes to
            // the front instead. Folders are inserted in list order, so later inserts shift
            // earlier ones.
            try {
               groups.add(sortNo, folder);
            } catch (IndexOutOfBoundsException e) {
               groups.add(0, folder);
            }
         }
      }

      return groups;
   }

   /**
    * Copies display fields from the system group with this id; with no match the map keeps only
    * what the caller put in, and with several matches the last one wins.
    */
   private void fillGroupDetails(Map<String, Object> group, long groupId) {
      for(int i = 0; i < this.systemGroups.size(); ++i) {
         if(this.systemGroups.get(i).groupId == groupId) {
            group.put("title", this.systemGroups.get(i).title);
            group.put("accountname", this.systemGroups.get(i).accountName);
            group.put("accounttype", this.systemGroups.get(i).accountType);
            group.put("systemid", this.systemGroups.get(i).systemId);
            group.put("iconNo", this.systemGroups.get(i).iconNo);
            group.put("iconColor", this.systemGroups.get(i).iconColor);
            group.put("no", this.systemGroups.get(i).sortNo);
         }
      }

   }

   /**
    * True only when the first account group with this id has visible == 1; an unknown id or a null
    * list gives false, so links to hidden or unknown groups are left out of folders.
    */
   private boolean isGroupChecked(long groupId) {
      if(this.accountGroups != null) {
         for(int i = 0; i < this.accountGroups.size(); ++i) {
            if(groupId == this.accountGroups.get(i).groupId) {
               return this.accountGroups.get(i).visible == 1;
            }
         }
      }

      return false;
   }

   private void setupAdapter() {
      final LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // getGroupView below does not call the base version, so group rows are built entirely by it;
      // child rows come from newChildView, with super.getChildView binding "title".
      this.adapter = new SimpleExpandableListAdapter(this.getActivity(), this.parentGroups, android.R.layout.simple_expandable_list_item_1, new String[]{"parentgroupname"}, new int[]{android.R.id.text1}, this.childGroups, android.R.layout.simple_expandable_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1}) {
         @Override
         public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Map group = (HashMap)this.getGroup(groupPosition);
            // Rows are recycled, and a recycled view may have been a folder or a group row before,
            // which is why each branch sets visibility, typeface and text again.
            if(convertView == null) {
               convertView = inflater.inflate(R.layout.expandable_list_item_with_image, null);
            }

            TextView nameView = (TextView)convertView.findViewById(R.id.name);
            nameView.setText((String)group.get("title"));
            nameView.setTextSize(GroupListFragment.this.fontSize);
            nameView.setTextColor(GroupListFragment.this.textColor);
            ContactUtils.setTransitionName(nameView, GroupListFragment.this.getString(R.string.trans_name2));
            ContactUtils.applyLineBreak(GroupListFragment.this.lineBreak, nameView, null);
            TextView belongView = (TextView)convertView.findViewById(R.id.belong);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.image);
            TextView countView = (TextView)convertView.findViewById(R.id.count);
            int folderId = (Integer)group.get("groupfolderid");
            if(folderId != -1) {
               int iconColor;
               if(group.get("iconColor") != null) {
                  iconColor = (Integer)group.get("iconColor");
               } else {
                  iconColor = 0;
               }

               // A folder colour of 0 means none stored: 0 is drawn with -614926, any other value
               // as is.
               int color = iconColor == 0 ? -614926 : iconColor;
               GroupListFragment.this.setFolderIcon(iconView, color);
               iconView.setVisibility(View.VISIBLE);
               belongView.setVisibility(View.GONE);
               nameView.setTypeface(Typeface.DEFAULT);
               nameView.setTextColor(GroupListFragment.this.textColor);
               // Folders show no account and no count.
               countView.setText("");
            } else {
               RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nameView.getLayoutParams();
               // LEFT_OF keeps the name clear of the count.
               layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.count);
               // Missing icon fields count as 0, which setGroupIcon draws with the default icon; a
               // missing noGroupFlag counts as false.
               int iconNo = group.get("iconNo") != null ? ((Integer)group.get("iconNo")).intValue() : 0;
               int iconColor = group.get("iconColor") != null ? ((Integer)group.get("iconColor")).intValue() : 0;
               boolean noGroup = group.get("noGroupFlag") != null ? ((Boolean)group.get("noGroupFlag")).booleanValue() : false;
               GroupListFragment.this.setGroupIcon(iconView, iconNo, iconColor, noGroup);
               String accountName = (String)group.get("accountname");
               // Rows without an account name, such as the no-group row, hide the account and
               // blank the count.
               if(!TextUtils.isEmpty(accountName)) {
                  GroupListFragment.this.setAccountAndCount(belongView, countView, accountName, (Integer)group.get("count"), layoutParams);
               } else {
                  belongView.setVisibility(View.GONE);
                  countView.setText("");
               }

               GroupListFragment.this.applySystemGroupStyle(nameView, group.get("systemid"));
            }

            return convertView;
         }

         @Override
         public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // super builds or recycles the row through newChildView and binds "title"; the rest is
            // set explicitly below.
            View childView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            int iconNo = 0;
            int iconColor;

            // A child whose group had no systemGroups match lacks these keys and the unboxing
            // throws; iconColor then falls back to 0 and iconNo keeps what was read before the
            // throw, 0 if the first read failed.
            try {
               iconNo = (Integer)((Map)this.getChild(groupPosition, childPosition)).get("iconNo");
               iconColor = (Integer)((Map)this.getChild(groupPosition, childPosition)).get("iconColor");
            } catch (Exception e) {
               e.printStackTrace();
               iconColor = 0;
            }

            ImageView iconView = (ImageView)childView.findViewById(R.id.image);
            TextView nameView = (TextView)childView.findViewById(R.id.name);
            // With group icons off, the name is indented by 70 dp instead.
            if(!GroupListFragment.this.showGroupIcon) {
               nameView.setPadding(ContactUtils.dpToPx(GroupListFragment.this.getActivity(), 70), 0, 0, 0);
            }

            GroupListFragment.this.setGroupIcon(iconView, iconNo, iconColor, false);
            nameView.setText((String)((Map)this.getChild(groupPosition, childPosition)).get("title"));
            nameView.setTextSize(GroupListFragment.this.fontSize);
            nameView.setTextColor(GroupListFragment.this.textColor);
            ContactUtils.applyLineBreak(GroupListFragment.this.lineBreak, nameView, null);
            GroupListFragment.this.applySystemGroupStyle(nameView, (String)((Map)this.getChild(groupPosition, childPosition)).get("systemid"));
            // parent is the list itself, so this finds a name view among its rows; if the child's
            // name has no left padding yet, it is indented to that view's right edge.
            TextView parentNameView = (TextView)parent.findViewById(R.id.name);
            if(parentNameView != null) {
               parentNameView.setTextColor(GroupListFragment.this.textColor);
               if(nameView.getPaddingLeft() == 0) {
                  nameView.setPadding(parentNameView.getRight(), 0, 0, 0);
               }
            }

            TextView belongView = (TextView)childView.findViewById(R.id.belong);
            TextView countView = (TextView)childView.findViewById(R.id.count);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nameView.getLayoutParams();
            GroupListFragment.this.setAccountAndCount(belongView, countView, (String)((Map)this.getChild(groupPosition, childPosition)).get("accountname"), (Integer)((Map)this.getChild(groupPosition, childPosition)).get("count"), layoutParams);
            return childView;
         }

         @Override
         public final View newChildView(boolean isLastChild, ViewGroup parent) {
            return inflater.inflate(R.layout.expandable_list_item, null, false);
         }
      };
      this.listView.setAdapter(this.adapter);
      // No expand indicator is drawn; folder rows are told apart by their icon.
      this.listView.setGroupIndicator(null);
   }

   /**
    * Restarts loader 1 and forces a load, so the list is rebuilt in onLoadFinished; if the loader
    * manager throws IllegalStateException or the executor rejects the load, the exception is
    * printed and no reload happens.
    */
   public final void reloadGroups() {
      try {
         this.getLoaderManager().restartLoader(1, null, this).forceLoad();
      } catch (IllegalStateException e) {
         e.printStackTrace();
      } catch (RejectedExecutionException e) {
         e.printStackTrace();
      }

   }

   public final void showVisibilityDialog() {
      // With no loaded account groups a toast is shown instead of an empty dialog.
      if(this.accountGroups != null && this.accountGroups.size() != 0) {
         CharSequence[] items = new CharSequence[this.accountGroups.size()];
         final boolean[] checkedItems = new boolean[this.accountGroups.size()];

         // Each tick starts from the group's visible flag.
         for(int i = 0; i < this.accountGroups.size(); ++i) {
            items[i] = this.accountGroups.get(i).title + "\n" + this.accountGroups.get(i).accountName;
            if(1 == this.accountGroups.get(i).visible) {
               checkedItems[i] = true;
            }
         }

         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         builder.setTitle(this.getString(R.string.groupVisibleTitle));
         builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int index, boolean isChecked) {
               checkedItems[index] = isChecked;
            }
         });
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // If a reload replaced accountGroups with a list of another size while the dialog
               // was open, the indexes no longer match, so nothing is saved and an error toast is
               // shown.
               if(GroupListFragment.this.accountGroups != null && GroupListFragment.this.accountGroups.size() == checkedItems.length) {
                  List<GroupEntry> changed = new ArrayList<>();

                  // Only groups whose flag changed are updated in place and collected; e.g. flags
                  // [1,0,1] with ticks [true,true,false] set the second to 1 and the third to 0,
                  // saving two rows.
                  for(int i = 0; i < GroupListFragment.this.accountGroups.size(); ++i) {
                     if(1 == GroupListFragment.this.accountGroups.get(i).visible) {
                        if(!checkedItems[i]) {
                           GroupListFragment.this.accountGroups.get(i).visible = 0;
                           changed.add(GroupListFragment.this.accountGroups.get(i));
                        }
                     } else if(checkedItems[i]) {
                        GroupListFragment.this.accountGroups.get(i).visible = 1;
                        changed.add(GroupListFragment.this.accountGroups.get(i));
                     }
                  }

                  GroupListFragment.this.saveGroupVisibility(changed);
                  GroupListFragment.this.reloadGroups();
               } else {
                  ContactUtils.showToast(GroupListFragment.this.getActivity(), GroupListFragment.this.getString(R.string.invalidDataError));
               }

            }
         }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
         });
         builder.create().show();
      } else {
         ContactUtils.showToast(this.getActivity(), this.getString(R.string.groupNotfoundMess));
      }

   }

   /**
    * One update per group writes group_visible as "1" or "0" by "_id"; the batch runs on the
    * thread pool and contacts are refreshed when it ends. An empty list still runs an empty batch.
    */
   public final void saveGroupVisibility(List<GroupEntry> groups) {
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();

      for(int i = 0; i < groups.size(); ++i) {
         operations.add(ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI).withSelection("_id = ?", new String[]{String.valueOf(groups.get(i).groupId)}).withValue("group_visible", String.valueOf(groups.get(i).visible)).build());
      }

      (new GroupListFragment.GroupUpdateTask(this.getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operations});
   }

   private void hideProgress() {
      if(this.progressHeader != null) {
         this.progressHeader.setVisibility(View.GONE);
      }

   }

   @Override
   public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Items share group 0 and order 0, so they appear in the order added.
      menu.add(0, 7, 0, this.getString(R.string.rearrange));
      menu.add(0, 21, 0, this.getString(R.string.rearrangeSort));
      menu.add(0, 8, 0, this.getString(R.string.groupDisable));
   }

   /**
    * Opens the rearrange screen on the top-level groups, as a folder's rearrange opens it on the
    * folder's groups; the tab reloads on its return.
    */
   final void rearrangeGroups() {
      ArrayList<HashMap<String, Object>> groups = new ArrayList<>();
      for(HashMap<String, Object> group : this.parentGroups) {
         // Folders have no "groupid" key and the no-group row carries noGroupFlag, so only plain
         // group rows are passed on.
         if(group.get("groupid") != null && group.get("noGroupFlag") == null) {
            groups.add(group);
         }
      }

      this.reloadOnResume = true;
      Intent intent = new Intent(this.getActivity(), FolderGroupOrderActivity.class);
      intent.putExtra("DATA_MAP", groups);
      this.startActivity(intent);
   }

   public static GroupListFragment newContactPicker(Uri uri) {
      String uriString;
      // A null URI is stored as an empty string.
      if(uri != null) {
         uriString = uri.toString();
      } else {
         uriString = "";
      }

      GroupListFragment fragment = new GroupListFragment();
      Bundle args = new Bundle();
      args.putBoolean("CONTACT_PICKER", true);
      args.putString("CONTACT_PICKER_URI", uriString);
      fragment.setArguments(args);
      return fragment;
   }

   public static GroupListFragment newShimejiPicker() {
      GroupListFragment fragment = new GroupListFragment();
      Bundle args = new Bundle();
      args.putBoolean("CONTACT_PICKER_SHIMEJI", true);
      fragment.setArguments(args);
      return fragment;
   }

   public static GroupListFragment newBlockCallPicker() {
      GroupListFragment fragment = new GroupListFragment();
      Bundle args = new Bundle();
      args.putBoolean("pickBlockCallNumberGroup", true);
      fragment.setArguments(args);
      return fragment;
   }

   public static GroupListFragment newCallTimerPicker() {
      GroupListFragment fragment = new GroupListFragment();
      Bundle args = new Bundle();
      args.putBoolean("pickCallTimerNumberGroup", true);
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Each picker flow hands its pick back; the block-call and call-timer flows
    * finish the activity on success.
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The contact pick returns only when the result has data with a URI; its "ID" and
      // "LOOKUP_KEY" extras go back with pickerUri.
      if(requestCode == this.requestContactPicker && resultCode == Activity.RESULT_OK) {
         if(data != null && data.getData() != null) {
            ContactUtils.returnPickedContact(this.getActivity(), data.getIntExtra("ID", 0), data.getStringExtra("LOOKUP_KEY"), this.pickerUri);
            return;
         }
      } else {
         if(requestCode == this.requestShimejiPicker && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if(uri != null) {
               ContactUtils.returnShimejiContact(this.getActivity(), uri.toString());
            }

            return;
         }

         if(requestCode == this.requestBlockPicker && resultCode == Activity.RESULT_OK) {
            if(data != null) {
               Serializable extra = data.getSerializableExtra(AppConstants.blockCallNumberBeanKey);
               if(extra != null) {
                  Settings blocked = (Settings)extra;
                  // A number already registered shows a toast and keeps this screen open;
                  // otherwise it is registered, stored, and the activity finishes.
                  if(ContactUtils.isBlockCallNumberRegistered(blocked.callNumber)) {
                     ContactUtils.showToast(this.getActivity(), this.getString(R.string.haveBlockCallMess));
                     return;
                  }

                  ContactUtils.registerBlockCallNumber(blocked.callNumber);
                  ContactUtils.addBlockCall(this.getActivity(), blocked);
                  ContactUtils.refreshContacts(this.getActivity());
                  this.getActivity().finish();
               }
            }
         } else if(requestCode == this.requestTimerPicker && resultCode == Activity.RESULT_OK && data != null) {
            Serializable extra = data.getSerializableExtra(AppConstants.callTimerNumberBeanKey);
            if(extra != null) {
               Account2 timer = (Account2)extra;
               // Same rule for a call-timer number: a duplicate only shows a toast, a new one is
               // stored and the activity finishes.
               if(ContactUtils.hasCallTimerNumber(timer.number)) {
                  ContactUtils.showToast(this.getActivity(), this.getString(R.string.haveCallTimerMess));
                  return;
               }

               ContactUtils.addCallTimerNumber(this.getActivity(), timer);
               ContactUtils.refreshContacts(this.getActivity());
               this.getActivity().finish();
            }
         }
      }

   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // The adapter is cleared first, so setAdapter below detaches the list with null.
      if(this.adapter != null) {
         this.adapter = null;
      }

      if(this.listView != null) {
         this.listView.setAdapter(this.adapter);
         this.listView = null;
      }

      // The observer can be unregistered only while an activity gives access to a resolver;
      // without one, the reference is still dropped below.
      if(this.getActivity() != null) {
         ContentResolver resolver = this.getActivity().getContentResolver();
         if(resolver != null) {
            resolver.unregisterContentObserver(this.groupObserver);
            this.groupObserver = null;
         }
      }

      // Views, data lists and dialog state are dropped so nothing from this instance stays
      // reachable through them.
      this.rootView = null;
      this.progressHeader = null;
      this.fontSize = 0;
      this.countTextSize = 0L;
      this.groupStyle = null;
      this.initState = 0;
      this.groupLoader = null;
      this.listView = null;
      this.accountGroups = null;
      this.systemGroups = null;
      this.parentGroups = null;
      this.childGroups = null;
      this.folders = null;
      this.folderGroups = null;
      this.reloadOnResume = false;
      this.groupObserver = null;
      this.groupCounts = null;
      this.textColor = 0;
      this.dividerColor = 0;
      this.dividerEnabled = false;
      this.showNoGroup = false;
      this.contactPicker = false;
      this.requestContactPicker = 0;
      this.themeKey = null;
      this.groupIconNo = 0;
      this.groupIconColor = 0;
      this.app = null;
      this.colorPicker = null;
      this.iconDialog = null;
   }

   @Override
   public final void onScrollChanged(int scrollY) {
      // Keeps the static offset current; when the application option is on, the toolbar is shown
      // or hidden from the new and saved offsets.
      if(this.listView != null) {
         savedScrollY = this.listView.getCurrentScrollY();
      }

      if(ContactsApplication.getInstance().hideToolbarOnScroll) {
         ContactUtils.updateToolbarOnScroll((AppCompatActivity)this.getActivity(), scrollY, savedScrollY);
      }

   }

   // System groups that are not yet placed in any folder
   private List<GroupEntry> getGroupsOutsideFolders() {
      // Relies on folderGroups being loaded; the folder menu that calls this appears only after a
      // load, which sets it together with systemGroups.
      List<GroupEntry> groups = new ArrayList<>();
      if(this.systemGroups != null) {
         for(int i = 0; i < this.systemGroups.size(); ++i) {
            boolean inFolder = false;

            // Each system group is checked against every link, so n groups and m links take n × m
            // comparisons.
            for(int j = 0; j < this.folderGroups.size(); ++j) {
               if(this.systemGroups.get(i).groupId == this.folderGroups.get(j).groupId) {
                  inFolder = true;
               }
            }

            if(!inFolder) {
               groups.add(this.systemGroups.get(i));
            }
         }
      }

      return groups;
   }

   /**
    * Lists the folder's groups with ticks; checkedChild is pre-ticked when 0 or more, e.g. 2 ticks
    * the third row and -1 none. The tick array is shared by FolderRemoveChoiceListener, which
    * updates it, and FolderRemoveConfirmListener, which reads it on OK.
    */
   void showRemoveFromFolderDialog(int groupPosition, int checkedChild) {
      List folderChildren = this.childGroups.get(groupPosition);
      CharSequence[] items = new CharSequence[folderChildren.size()];
      boolean[] checkedItems = new boolean[folderChildren.size()];
      if(checkedChild >= 0) {
         checkedItems[checkedChild] = true;
      }

      for(int i = 0; i < folderChildren.size(); ++i) {
         items[i] = ((HashMap)folderChildren.get(i)).get("title") + "\n" + ((HashMap)folderChildren.get(i)).get("accountname");
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getString(R.string.removeGroupFromFolderTitle));
      builder.setMultiChoiceItems(items, checkedItems, new FolderRemoveChoiceListener(this, checkedItems));
      builder.setPositiveButton("OK", new FolderRemoveConfirmListener(this, checkedItems, folderChildren)).setNegativeButton("Cancel", new FolderRemoveCancelListener(this));
      builder.create().show();
   }

   private void showGroupActionDialog(Map group, int groupPosition, int childPosition, boolean isChild, int positionType) {
      if(group != null) {
         // Cleared so a colour picker from an earlier dialog is not read on OK.
         this.colorPicker = null;
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         String systemId = (String)group.get("systemid");
         long groupId = (Long)group.get("groupid");
         String title = (String)group.get("title");
         // The row's icon and colour seed the shared fields the edit dialog and IconChoiceListener
         // use; a row without them leaves the previous values.
         if(group.get("iconNo") != null) {
            this.groupIconNo = (Integer)group.get("iconNo");
         }

         if(group.get("iconColor") != null) {
            this.groupIconColor = (Integer)group.get("iconColor");
         }

         // System groups get rename only, plus remove-from-folder when long-pressed as a child;
         // the item order matches the chosen listener's switch.
         if(ContactUtils.isSystemGroup(systemId)) {
            builder.setTitle(this.getString(R.string.systemuGroupText));
            if(positionType == 1) {
               builder.setItems(new CharSequence[]{this.getString(R.string.removeGroupFoler), this.getString(R.string.systemuGroupChangeName)}, new FolderActionListener(this, groupPosition, childPosition, title, groupId));
            } else {
               builder.setItems(new CharSequence[]{this.getString(R.string.systemuGroupChangeName)}, new GroupNameActionListener(this, title, groupId));
            }
         } else {
            builder.setTitle(this.getString(R.string.selectDialogMess));
            // Other groups get edit and delete, plus remove-from-folder for child rows;
            // GroupActionListener's case 2 exists only in the three-item list.
            builder.setItems(isChild
                  ? new CharSequence[]{this.getString(R.string.editGroupNamePrompt), this.getString(R.string.deleteGroupPrompt), this.getString(R.string.removeGroupFoler)}
                  : new CharSequence[]{this.getString(R.string.editGroupNamePrompt), this.getString(R.string.deleteGroupPrompt)}, new GroupActionListener(this, title, groupId, group, isChild, groupPosition, childPosition));
         }

         builder.create().show();
      }
   }

   private void setFolderIcon(ImageView iconView, int color) {
      // Folder rows use one drawable, tinted with the theme-resolved colour.
      iconView.setImageResource(R.drawable.folder);
      iconView.setColorFilter(ContactUtils.resolveIconColor(this.app, this.themeKey, color), PorterDuff.Mode.SRC_IN);
   }

   private void setGroupIcon(ImageView iconView, int iconNo, int iconColor, boolean noGroup) {
      // Hiding with INVISIBLE rather than GONE keeps the icon's space, so names stay aligned when
      // icons are off or on the no-group row.
      if(this.showGroupIcon && !noGroup) {
         iconView.setVisibility(View.VISIBLE);
         if(iconNo == 0) {
            iconView.setImageResource(R.drawable.group_default_icon);
         } else {
            iconView.setImageResource(ContactUtils.getGroupIconResId(this.getActivity(), iconNo));
         }

         iconView.setColorFilter(ContactUtils.resolveIconColor(this.app, this.themeKey, iconColor), PorterDuff.Mode.SRC_IN);
         return;
      }

      iconView.setVisibility(View.INVISIBLE);
   }

   private void setAccountAndCount(TextView belongView, TextView countView, String accountName, int count, RelativeLayout.LayoutParams nameParams) {
      if(this.showAccount) {
         belongView.setVisibility(View.VISIBLE);
         belongView.setText(accountName);
         belongView.setTextSize(this.countTextSize);
         belongView.setTextColor(this.textColor);
      } else {
         belongView.setVisibility(View.GONE);
         // With the account hidden, the name and count are centred in the freed space.
         nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
      }

      if(this.showCount) {
         // The count is shown in parentheses, e.g. 12 becomes "(12)".
         countView.setText("(" + String.valueOf(count) + ")");
         countView.setTextSize(this.countTextSize);
         countView.setTextColor(this.textColor);
         // With the account hidden, the count is centred too, matching the name.
         if(!this.showAccount) {
            ((RelativeLayout.LayoutParams)countView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
         }
      } else {
         countView.setVisibility(View.GONE);
      }
   }

   /**
    * System group names are marked by style: "0" bold, "1" red, "2" blue, "3" plain black; other
    * values leave the view as set. Other groups get a plain typeface and, outside theme "2", black
    * text, undoing a style left on a recycled row.
    */
   private void applySystemGroupStyle(TextView nameView, Object systemId) {
      if(ContactUtils.isSystemGroup((String)systemId)) {
         if("0".equals(this.groupStyle)) {
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
         } else if("1".equals(this.groupStyle)) {
            nameView.setTextColor(Color.RED);
         } else if("2".equals(this.groupStyle)) {
            nameView.setTextColor(Color.BLUE);
         } else if("3".equals(this.groupStyle)) {
            nameView.setTypeface(Typeface.DEFAULT);
            nameView.setTextColor(Color.BLACK);
         }
      } else {
         nameView.setTypeface(Typeface.DEFAULT);
         if(this.app != null && !"2".equals(this.app.getThemeType())) {
            nameView.setTextColor(Color.BLACK);
         }
      }
   }

   void showRenameSystemGroupDialog(String title, long groupId) {
      // A toast is shown and nothing opens when ContactUtils.canRenameSystemGroup refuses.
      if(!ContactUtils.canRenameSystemGroup(this.getActivity())) {
         ContactUtils.showToast(this.getActivity(), this.getString(R.string.systemGroupChangeNameErrorMess));
         return;
      }

      View dialogView = LayoutInflater.from(this.getActivity()).inflate(R.layout.edit_groupname_dialog, null);
      EditText nameField = (EditText)dialogView.findViewById(R.id.edittext);
      nameField.setText(title);
      ((ImageView)dialogView.findViewById(R.id.groupIcon)).setVisibility(View.INVISIBLE);
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getString(R.string.editGroupNamePrompt));
      // Both listeners do nothing; RenameShowListener replaces the OK handler once shown, which
      // keeps the dialog open until the rename is sent.
      builder.setView(dialogView).setPositiveButton("OK", new RenameConfirmListener(this)).setNegativeButton("Cancel", new RenameCancelListener(this));
      AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new RenameShowListener(this, dialog, groupId, nameField));
      dialog.show();
      ContactUtils.showSoftInput(this.getActivity(), nameField);
   }

   void showIconMenu(ImageView iconView, int iconNo) {
      // The three items map to IconChoiceListener cases 0 to 2: pick an icon, pick a colour,
      // restore the default.
      CharSequence[] items = new CharSequence[]{this.getString(R.string.selectGroupIcon), this.getString(R.string.selectGroupIconColor), this.getString(R.string.selectGroupIconDefault)};
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getString(R.string.selectDialogMess));
      builder.setItems(items, new IconChoiceListener(this, iconView, iconNo));
      builder.create().show();
   }
}
