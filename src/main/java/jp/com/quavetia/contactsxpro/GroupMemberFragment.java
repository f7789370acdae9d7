/*
 * Shows the members of one contact group, or of a folder of groups, in an indexed list and lets
 * the user change who belongs to it. A loader built from groupId and groupIdList hands a map of
 * contacts and list sizes to onLoadFinished, which fills the adapter, updates the selected tab's
 * count, stores a single group's members in a local table and starts a background task that builds
 * the section index; that index is then written to a per-group or per-folder cache table and read
 * back from there when the view is next created. When the optional tab strip is shown, tapping a
 * group tab or a folder's child tab rewrites groupId, title, icon and account fields and then
 * restarts the same loader, so the fields must be set before the restart. The options menu sends
 * mail or SMS to all members, sets one ringtone on every member, removes checked members through
 * batched provider deletes, and creates home-screen shortcuts.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.common.view.IndexableListView;
import jp.com.quavetia.contactsxpro.db.GroupFolderIndexDbHelper;
import jp.com.quavetia.contactsxpro.db.GroupIndexDbHelper;
import jp.com.quavetia.contactsxpro.db.ContactsGroupDbHelper;
import jp.com.quavetia.contactsxpro.loader.ContactIdsLoader;
import jp.com.quavetia.contactsxpro.loader.BaseMapLoader.ContactsQuery;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.Index;
import jp.com.quavetia.contactsxpro.model.Page;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Serves as the callback for its own loader id 0, as the list's scroll callback, and as a size
 * provider whose size is the last saved scroll offset.
 */
public final class GroupMemberFragment extends ContactUpdateHelper implements  LoaderManager.LoaderCallbacks<Map<String, Object>>, ScrollCallbacks, SizeProvider {

    /**
     * Static, so the value is shared by every instance and kept across re-creation; it stays -1
     * until onScrollChanged runs with a list present, and getSize returns it as is.
     */
    private static int savedScrollY = -1;

    TextView titleView;
    /**
     * Group whose members are loaded; it starts as the ID argument and is overwritten whenever a
     * group or child tab is tapped, before the loader is restarted.
     */
    long groupId = 0;
    /**
     * A non-empty list switches the fragment to folder mode (see hasGroupIds): no add button, no
     * tab strip, and index caching keyed by folderId instead of groupId.
     */
    ArrayList<Long> groupIdList = null;
    /**
     * Key for the folder index cache; it only matters when groupIdList is non-empty.
     */
    long folderId = 0;
    private ImageView addButton = null;
    private ImageView plusIcon = null;
    /**
     * Both sizes come from the loader map's J_LIST_SIZE and O_LIST_SIZE entries and are only
     * handed on to MemberIndexLoadTask when the full index setting is on.
     */
    private int japaneseListSize = 0;
    private int otherListSize = 0;
    /**
     * Label of the sound category chosen in the ringtone dialog; it is mapped back to a
     * RingtoneManager type when OK is pressed.
     */
    String selectedRingtone = null;
    /**
     * First child of the tab strip; its position at index 0 is why the selection loops over the
     * strip start at 1.
     */
    private RelativeLayout addGroupTab = null;
    /**
     * Read from the showAnotherGroupTab preference, default false; together with groupShortcut it
     * decides through isGroupTabsShown which layout is inflated.
     */
    private boolean showAnotherGroupTab = true;
    protected View rootView = null;
    /**
     * Colour for tab borders, the selected tab background and count text; it is only set on the
     * single-group path of addGroupTabs and stays 0 otherwise.
     */
    private int accentColor = 0;
    /**
     * Set only just before the folder auto-open at the end of addGroupTabs; the folder's delayed
     * runnable then scrolls the strip to that folder and clears it.
     */
    private boolean pendingAutoClick = false;
    private TextView groupNameView = null;
    private HorizontalScrollView groupListScroll = null;
    String title = "";
    String accountType = null;
    String accountName = null;
    boolean unnamedAccount = false;
    int iconNo = 0;
    int iconColor = 0;
    /**
     * Elapsed-realtime stamp of the last content change seen by the observer, used with
     * reloadIntervalMs to throttle loader restarts.
     */
    private long lastReloadTime = 0;
    private final long reloadIntervalMs = 3000L;
    private Drawable icon = null;

    /**
     * Called by both initLoader and restartLoader; the id and args are ignored, and each call
     * builds a fresh ContactIdsLoader from the current groupId and groupIdList, so changing those
     * fields and then restarting switches the group shown.
     */
    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        // Kept in the loader field so onLoadFinished can drop results that arrive after that
        // loader has been reset.
        loader = new ContactIdsLoader(getActivity(), groupId, groupIdList);
        return loader;
    }

    /**
     * Receives the loader's map, whose keys are DATA (list of Contact), J_LIST_SIZE and
     * O_LIST_SIZE, and pushes the result into the adapter, the tab count, the member cache table
     * and a background index build.
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader,
                               Map<String, Object> contactMapData) {

        // The parameter shadows the field: a null delivering loader, or a stored loader that has
        // been reset, ends the call before any view is touched.
        if (loader == null || (this.loader != null && this.loader.isReset())) {
            return;
        }
        // Runs before the null check, so the contacts-ready step happens for empty results as
        // well.
        onContactsReady();
        // A null map shows the not-found text; an empty but non-null map hides it, and the list is
        // still cleared by the else branch below.
        if (contactMapData == null) {
            refreshList();
            notFoundText.setVisibility(View.VISIBLE);
        } else {
            notFoundText.setVisibility(View.GONE);
        }
        // The list branch is taken only for a non-empty DATA list, and the map must then carry
        // J_LIST_SIZE and O_LIST_SIZE as Integer values, since a missing entry fails when it is
        // unboxed into an int.
        if (contactMapData != null && contactMapData.get("DATA") != null
                && ((List<Contact>) contactMapData.get("DATA")).size() > 0) {
            contacts = (List<Contact>) contactMapData.get("DATA");
            japaneseListSize = (Integer) contactMapData.get("J_LIST_SIZE");
            otherListSize = (Integer) contactMapData.get("O_LIST_SIZE");
            if (contacts != null) {
                // The adapter gets the new list, and the section indexer is attached again so the
                // fast-scroll index reflects the new contacts.
                adapter.setContacts(contacts);
                listView.setStateListener(sectionIndexer);
                listView.requestLayout();
            } else {
                japaneseListSize = 0;
                otherListSize = 0;
                adapter.setContacts(contacts);
            }
            // With the tab strip shown, the label of the selected tab gets the new member count,
            // and the same count is written into the child-group map equal to selectedGroup, so
            // the child tab shows it again when its folder is collapsed and reopened, because
            // child tabs read "count" when they are built.
            if (isGroupTabsShown()) {
                if (countView != null) {
                    countView.setText(String.valueOf(contacts.size()));
                    if (childGroups != null && selectedGroup != null) {
                        for (int i = 0; i < childGroups.size(); i++) {
                            if (childGroups.get(i) != null) {
                                ArrayList<HashMap<String, Object>> childList = childGroups.get(i);
                                if (childList != null) {
                                    for (int j = 0; j < childList.size(); j++) {
                                        if (childList.get(j) != null) {
                                            HashMap<String, Object> map = childList.get(j);
                                            if (map != null) {
                                                // HashMap.equals compares entries, so any child map
                                                // with the same contents as selectedGroup would also
                                                // get the count; selectedGroup is itself one of
                                                // these maps, set when a child tab is selected.
                                                if (map.equals(selectedGroup)) {
                                                    map.put("count", contacts.size());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            refreshList();
        } else {
            // No members: the count label shows 0 and contacts becomes null, which later makes
            // both index tasks return null and leave the previous index untouched.
            if (isGroupTabsShown()) {
                if (countView != null) {
                    countView.setText("0");
                }
            }
            contacts = null;
            adapter.setContacts(contacts);
        }
        // Only a single group is cached in CONTACTS_GROUP; when contacts is null the save task
        // still deletes that group's old rows and then inserts nothing.
        if (!hasGroupIds(groupIdList)) {
            GroupContactsSaveTask saveTask = new GroupContactsSaveTask();
            Index index = new Index();
            index.contacts = contacts;
            index.groupId = groupId;
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
        }
        // The index-setting check picks the builder: the full variant fills both the section map
        // and the member map using the two list sizes, while the other fills only indexMap and is
        // given sizes 0.
        if (ContactUtils.useFullIndex(ContactsApplication.getInstance().indexSetting)) {
            MemberIndexLoadTask task = new MemberIndexLoadTask();
            task.listener = new MemberIndexLoadTask.MemberIndexListener() {
                @Override
                public void onMembersLoaded(Index index) {
                    // A null index means there were no contacts to index, so the current maps are
                    // kept and nothing is saved.
                    if (index != null) {
                        indexMap = index.indexMap;
                        indexMemberMap = index.memberIndexMap;
                        // saveIndex writes the fresh maps to the group or folder cache so the next
                        // onCreateView can show the index before the loader finishes.
                        saveIndex(index);
                        if (listView != null) {
                            listView.setStateListener(sectionIndexer);
                            listView.requestLayout();
                        }
                    }
                }
            };
            // The Page captures the contacts reference held at this moment, so a later reload does
            // not change the list being indexed.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page(contacts, japaneseListSize, otherListSize));
        } else {
            MemberListLoadTask task = new MemberListLoadTask();
            task.listener = new MemberListLoadTask.MemberListListener() {
                @Override
                public void onMembersLoaded(Index index) {
                    if (index != null) {
                        indexMap = index.indexMap;
                        saveIndex(index);
                        if (listView != null) {
                            listView.setStateListener(sectionIndexer);
                            listView.requestLayout();
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page(contacts, 0, 0));
        }
    }

    /**
     * Left empty, so the adapter keeps its last list after a reset.
     */
    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
    }

    /**
     * Keeps the index for the next opening: in the folder's cache for a folder, else the group's.
     */
    private void saveIndex(Index index) {
        // Both ids are taken from the fields at save time, which after a tab switch are the ids of
        // the newly selected group.
        index.groupId = groupId;
        index.folderId = folderId;
        // Folder mode writes to INDEX_GROUP_FOLDER_CACHE keyed by folderId; a single group writes
        // to INDEX_GROUP_CACHE keyed by groupId.
        if (hasGroupIds(groupIdList)) {
            new GroupFolderIndexSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
        } else {
            new GroupIndexSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
        }
    }

    /**
     * Registers one content observer for the whole fragment life; its Handler is created on the
     * calling thread, so onChange runs there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is turned off again in onCreateView when any picker-related argument is set.
        setHasOptionsMenu(true);
        contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Changes arriving while detached from an activity, or before the adapter exists,
                // are ignored without updating lastReloadTime.
                if (getActivity() != null) {
                    if (adapter != null) {
                        // changes arriving within the interval only push the window forward
                        if (SystemClock.elapsedRealtime() - lastReloadTime < reloadIntervalMs) {
                            lastReloadTime = SystemClock.elapsedRealtime();
                            return;
                        }
                        // A restart needs a gap of at least 3000 ms since the previous change:
                        // with changes at t, t+2 s and t+4 s after a quiet spell, only the one at
                        // t restarts the loader, because each later one falls within 3000 ms of
                        // the one before it.
                        lastReloadTime = SystemClock.elapsedRealtime();
                        try {
                            // restartLoader calls onCreateLoader again, so the current groupId is
                            // reloaded; an IllegalStateException here is printed and that change
                            // is not reloaded.
                            getLoaderManager().restartLoader(0, null, GroupMemberFragment.this);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // The observed URI is ContactsQuery.CONTACTS_URI, so changes under it are what trigger
        // reloads of the member list.
        ContactUtils.registerContentObserver(getActivity(), contactObserver, ContactsQuery.CONTACTS_URI);
    }

    /**
     * Read from IS_GROUP_SHORTCUT; when true the tab strip is never shown, whatever the preference
     * says.
     */
    boolean groupShortcut = false;

    /**
     * Reads the arguments, builds the toolbar, then sets up either the tab strip or the floating
     * add button, and starts a cache read of the index when none is in memory yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both values must be read before isGroupTabsShown is called just below, because the
        // choice between the two layouts depends on them.
        showAnotherGroupTab = prefs.getBoolean("showAnotherGroupTab", false);
        groupShortcut = getArguments().getBoolean("IS_GROUP_SHORTCUT");
        boolean coloredIcon = prefs.getBoolean("groupIconColor", false);
        if (isGroupTabsShown()) {
            rootView = inflater
                    .inflate(R.layout.group_member, container, false);
        } else {
            rootView = inflater
                    .inflate(R.layout.group_member2, container, false);
        }
        iconNo = getArguments().getInt("ICON_NO");
        iconColor = getArguments().getInt("ICON_COLOR");
        readOnly = getArguments().getBoolean("IS_READ_ONLY");
        title = getArguments().getString("TITLE");
        // The read-only suffix stays in title, so it also appears in the add-member screen's TITLE
        // extra and as the default shortcut name.
        if (readOnly) {
            title += getString(R.string.readOnlyText);
        }
        if (!pickerMode) {
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            // Icon number 0 means the default group icon; any other number is resolved through
            // ContactUtils.getGroupIconResId, the same rule as getIconResource.
            if (iconNo == 0) {
                icon = getResources().getDrawable(R.drawable.group_default_icon);
            } else {
                icon = getResources().getDrawable(ContactUtils.getGroupIconResId(getActivity(), iconNo));
            }
            // With the groupIconColor preference on, the group's own iconColor tints the icon;
            // otherwise theme "2" uses the app's default icon colour and every other theme passes
            // -1 to resolveIconColor.
            if (coloredIcon) {
                icon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                        ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
            } else {
                if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                    icon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                            ContactsApplication.getInstance().getThemeType(),
                            ContactUtils.getDefaultIconColor(getActivity())), PorterDuff.Mode.SRC_IN);
                } else {
                    icon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                            ContactsApplication.getInstance().getThemeType(), -1), PorterDuff.Mode.SRC_IN);
                }
            }
            // Once the toolbar is the support action bar, every later
            // getSupportActionBar().setTitle call in this class changes this toolbar's title.
            ContactUtils.setupToolbar(getActivity(), toolbar, null);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(icon);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
            titleView = ContactUtils.getToolbarTitleView(toolbar);
            if (titleView != null) {
                // Adds 6 dp of left padding to the title view, and a transition name is set so it
                // can take part in shared-element transitions.
                titleView.setPadding(ContactUtils
                        .dpToPx(getActivity(), 6), 0, 0, 0);
                ContactUtils.setTransitionName(titleView, getString(R.string.trans_name2));
            }
        }
        final RelativeLayout rootContainer = (RelativeLayout) rootView
                .findViewById(R.id.baseLayout);
        if (AppConstants.debugEnabled) {
            rootView.findViewById(android.R.id.list);
            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                getActivity();
                ContactsApplication.getInstance();
            } else {
                getActivity();
            }
        }
        LinearLayout progressLayout = (LinearLayout) rootView
                .findViewById(R.id.linlaHeaderProgress);
        setProgressLayout(progressLayout);
        // These fields feed onCreateLoader and the add-member intents; they are read here, after
        // the layout is chosen, and before anything that depends on them.
        groupId = getArguments().getLong("ID");
        accountType = getArguments().getString("ACCOUNT_TYPE");
        accountName = getArguments().getString("ACCOUNT_NAME");
        // A non-empty list puts the fragment into folder mode for the rest of its life, until the
        // view is created again.
        groupIdList = (ArrayList<Long>) getArguments().getSerializable(
                "GROUP_ID_LIST");
        folderId = getArguments().getLong("FOLDER_ID");
        pickerMode = getArguments().getBoolean("CONTACT_PICKER");
        final boolean contactPickerShimejiGroup = getArguments().getBoolean(
                "CONTACT_PICKER_SHIMEJI_GROUP");
        pickBlockCallNumber = getArguments().getBoolean("pickBlockCallNumberGroup");
        pickCallTimerNumber = getArguments().getBoolean("pickCallTimerNumberGroup", false);
        final ArrayList<HashMap<String, Object>> groups = (ArrayList<HashMap<String, Object>>)
                getArguments().getSerializable("PARENT_LIST");
        childGroups = (ArrayList<ArrayList<HashMap<String, Object>>>)
                getArguments().getSerializable("CHILDREN_LIST");
        final boolean needsToggleIcon = getArguments().getBoolean("CHILDREN_FLAG");
        // Any of the three picker-related arguments forces picker mode, and picker mode turns the
        // options menu off.
        if (contactPickerShimejiGroup || pickBlockCallNumber || pickCallTimerNumber) {
            pickerMode = true;
        }
        if (pickerMode) {
            setHasOptionsMenu(false);
        }

        notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
        setNotFoundView(notFoundText);
        // 50 dp serves as the tab height, the add tab's minimum width, and half the minimum width
        // of each group tab.
        int height = ContactUtils.dpToPx(getActivity(), 50);
        if (isGroupTabsShown()) {
            addGroupTabs(inflater, rootContainer, groups, childGroups, needsToggleIcon, height);
        } else {
            addButton = (ImageView) rootView.findViewById(R.id.addButton);
            plusIcon = (ImageView) rootView.findViewById(R.id.whitePlus);
            int plusColor = ContactUtils.getContrastColor(themeColor);
            // The floating add button is active only for a single group that is not read-only;
            // themes "0" and "1" use fixed selector drawables on a white background, other themes
            // tint the button with themeColor and use the application background colour.
            if (!hasGroupIds(groupIdList) && !readOnly) {
                if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                    addButton.setBackgroundResource(R.drawable.selector_add_button);
                    rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                        addButton.setBackgroundResource(R.drawable.selector_add_button_pink);
                        rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    } else {
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                                R.drawable.add_button, getActivity().getTheme());
                        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                        ContactUtils.setViewBackground(addButton, drawable);
                        getActivity();
                        ContactUtils.setButtonColors(addButton, themeColor, plusColor);
                        rootContainer.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
                    }
                }
                // An account with both type and name empty, or picker mode, hides the button and
                // its plus icon and lets the list fill the height.
                unnamedAccount = isUnnamedAccount();
                if ((!unnamedAccount) && (!pickerMode)) {
                    addButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), AddGroupMemberActivity.class);
                            intent.putExtra("ID", groupId);
                            intent.putExtra("ACCOUNT_TYPE", accountType);
                            intent.putExtra("ACCOUNT_NAME", accountName);
                            // The current members go along as contact id to group data id, so the
                            // add screen receives the existing members; with no members, or a null
                            // map when contacts is null, the activity starts without the scene
                            // transition.
                            HashMap<Integer, Integer> contactIdMap = buildContactIdMap();
                            intent.putExtra("CONTACT_ID_LIST", contactIdMap);
                            intent.putExtra("TITLE", title);
                            if (contactIdMap != null && !contactIdMap.isEmpty()) {
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        getActivity());
                                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                            } else {
                                startActivity(intent);
                            }
                        }
                    });
                    // A long press opens the same options menu as the toolbar.
                    addButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            getActivity().openOptionsMenu();
                            return true;
                        }
                    });

                } else {
                    addButton.setVisibility(View.GONE);
                    plusIcon.setVisibility(View.GONE);
                    if (rootView != null) {
                        IndexableListView listView = (IndexableListView) rootView.findViewById(android.R.id.list);
                        // With the add button gone, the list's height is set to MATCH_PARENT so it
                        // fills the space.
                        listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            } else {
                // Folder mode or a read-only group: the button and plus icon are hidden, and only
                // the background follows the theme.
                addButton.setVisibility(View.GONE);
                plusIcon.setVisibility(View.GONE);
                if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                    rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                        rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    } else {
                        rootContainer.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
                    }
                }
            }
            // The cached index is read only when no index is in memory yet, so a previous result
            // is not overwritten; the loader's own index build later replaces it.
            if (indexMap == null || indexMap.isEmpty()) {
                if (hasGroupIds(groupIdList)) {
                    loadFolderIndex();
                } else {
                    loadGroupIndex();
                }
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The scroll callback is attached here rather than in onCreateView, and is skipped when
        // there is no list view.
        super.onActivityCreated(savedInstanceState);
        if (listView != null) {
            listView.setScrollViewCallbacks(this);
        }
    }

    /**
     * Points at the count label of the currently selected tab; onLoadFinished writes the member
     * count into it, and every tab selection reassigns it.
     */
    TextView countView = null;
    /**
     * The child-group map of the selected child tab, or null when a top-level group tab is
     * selected; onLoadFinished uses it to store the new count.
     */
    HashMap<String, Object> selectedGroup = null;
    /**
     * The scroll is posted so it runs after the pending layout pass, when child.getLeft() holds
     * the tab's laid-out position in the strip.
     */
    private void scrollToChild(final HorizontalScrollView scrollView, final View child) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(child.getLeft(), 0);
            }
        });
    }
    /**
     * One inner list per folder, each holding the maps of that folder's child groups;
     * findChildGroups identifies a folder's list by the parentgroupid of its first entry.
     */
    ArrayList<ArrayList<HashMap<String, Object>>> childGroups = null;

    /**
     * Returns the parentgroupid of the first child map whose groupid equals the current groupId,
     * or -1 when none matches; groupid values must be Long and parentgroupid values Integer, and
     * every non-empty inner list must hold only non-null maps.
     */
    private int findParentGroupId(ArrayList<ArrayList<HashMap<String, Object>>> groupList) {
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i) != null) {
                if (groupList.get(i).size() > 0) {
                    for (int j = 0; j < groupList.get(i).size(); j++) {
                        if (groupList.get(i).get(j).get("groupid") != null) {
                            if (groupId == (Long)groupList.get(i).get(j).get("groupid")) {
                                if (groupList.get(i).get(j).get("parentgroupid") != null) {
                                    return (Integer)groupList.get(i).get(j).get("parentgroupid");
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Packs every setting into the arguments Bundle under the keys that onCreateView reads back,
     * so the fragment can be re-created from its arguments alone.
     */
    public static GroupMemberFragment newInstance(final long groupId,
                                                  final String accountType, final String accountName,
                                                  ArrayList<Long> groupIdList, final long folderId,
                                                  final boolean contactPicker,
                                                  final boolean contactPickerShimejiGroup,
                                                  final boolean pickBlockCallNumberGroup,
                                                  final boolean pickCallTimerNumberGroup,
                                                  final ArrayList<HashMap<String, Object>> groups,
                                                  final ArrayList<ArrayList<HashMap<String, Object>>> childGroups,
                                                  final boolean needsToggleIcon,
                                                  final String title,
                                                  final int iconNo,
                                                  final int iconColor,
                                                  final boolean readOnly,
                                                  final boolean groupShortcut) {
        GroupMemberFragment f = new GroupMemberFragment();
        Bundle args = new Bundle();
        args.putLong("ID", groupId);
        args.putString("ACCOUNT_TYPE", accountType);
        args.putString("ACCOUNT_NAME", accountName);
        args.putBoolean("GROUP_MEMBER_FLAG", true);
        args.putSerializable("GROUP_ID_LIST", groupIdList);
        args.putLong("FOLDER_ID", folderId);
        args.putBoolean("CONTACT_PICKER", contactPicker);
        args.putBoolean("CONTACT_PICKER_SHIMEJI_GROUP",
                contactPickerShimejiGroup);
        args.putBoolean("pickBlockCallNumberGroup",
                pickBlockCallNumberGroup);
        args.putBoolean("pickCallTimerNumberGroup",
                pickCallTimerNumberGroup);
        args.putSerializable("PARENT_LIST", groups);
        args.putSerializable("CHILDREN_LIST", childGroups);
        // needsToggleIcon makes addGroupTabs open, on start, the folder that holds the current
        // group.
        args.putSerializable("CHILDREN_FLAG", needsToggleIcon);
        args.putString("TITLE", title);
        args.putInt("ICON_NO", iconNo);
        args.putInt("ICON_COLOR", iconColor);
        args.putBoolean("IS_READ_ONLY", readOnly);
        args.putBoolean("IS_GROUP_SHORTCUT", groupShortcut);
        f.setArguments(args);
        return f;
    }
    /**
     * Set from IS_READ_ONLY; it hides the add button, appends the read-only suffix to the title,
     * and is passed to addGroupShortcut.
     */
    boolean readOnly;

    /**
     * Number 0 selects the default group icon; any other number is looked up with
     * ContactUtils.getGroupIconResId.
     */
    private int getIconResource(int iconNo) {
        if (iconNo == 0) {
            return R.drawable.group_default_icon;
        } else {
            return ContactUtils.getGroupIconResId(getActivity(), iconNo);
        }
    }

    /**
     * Builds the horizontal tab strip: the add tab at index 0, then one tab per entry of groups,
     * where a folder tab opens or closes a row of child tabs inserted directly after it. Each tab
     * carries tags: groupTabKeyNum holds its index in the strip, the untagged slot holds its icon
     * colour, groupId or groupFolderId holds its id, and groupTabKeyIsChild marks an open folder.
     */
    private void addGroupTabs(final LayoutInflater inflater, final RelativeLayout rootContainer, final ArrayList<HashMap<String, Object>> groups,
            final ArrayList<ArrayList<HashMap<String, Object>>> childGroups, final boolean needsToggleIcon, final int height) {
        addGroupTab = (RelativeLayout) inflater
                .inflate(R.layout.group_tab_add, null);
        addGroupTab.setMinimumWidth(height);
        addButton = (ImageView) addGroupTab.findViewById(R.id.groupIcon);
        groupNameView = (TextView) addGroupTab.findViewById(R.id.groupName);
        groupNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        groupNameView.setPadding(10, 0, 10, 0);
        RelativeLayout layout_groups = (RelativeLayout) addGroupTab.findViewById(R.id.groupTabLayout2);
        ContactUtils.applyTabStyle(layout_groups, ContactUtils.getTabStyle(getActivity()));
        groupListScroll = (HorizontalScrollView) rootView.findViewById(R.id.groupListScrollView);
        // Only a single group gets an accent colour and an active add tab; themes "0" and "1" use
        // fixed colour resources, other themes use themeColor.
        if (!hasGroupIds(groupIdList)) {
            if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                accentColor = ContextCompat.getColor(getActivity(), R.color.blue2);
                GradientDrawable shape = new GradientDrawable();
                // Each tab gets a 1 px border in the accent colour over a fixed fill colour.
                shape.setStroke(1, accentColor);
                shape.setColor(Color.parseColor("#F2F2F2"));
                LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                // The negative left inset moves the shape one pixel past the tab's left edge, so
                // its left border falls outside the tab.
                layered.setLayerInset(0, -1, 0, 0, 0);
                ContactUtils.setViewBackground(addGroupTab, layered);
                addButton.setImageResource(R.drawable.ic_group_add);
                addButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                    accentColor = ContextCompat.getColor(getActivity(), R.color.pink);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setStroke(1, accentColor);
                    shape.setColor(Color.parseColor("#F2F2F2"));
                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                    layered.setLayerInset(0, -1, 0, 0, 0);
                    ContactUtils.setViewBackground(addGroupTab, layered);
                    addButton.setImageResource(R.drawable.ic_group_add);
                    addButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    accentColor = themeColor;
                    GradientDrawable shape = new GradientDrawable();
                    shape.setStroke(1, accentColor);
                    shape.setColor(Color.parseColor("#F2F2F2"));
                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                    layered.setLayerInset(0, -1, 0, 0, 0);
                    ContactUtils.setViewBackground(addGroupTab, layered);
                    addButton.setImageResource(R.drawable.ic_group_add);
                    addButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    rootContainer.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
                }
            }
            // The add tab is shown only for a named account outside picker mode, but its listeners
            // are set in every case.
            unnamedAccount = isUnnamedAccount();
            if ((!unnamedAccount) && (!pickerMode)) {
                addGroupTab.setVisibility(View.VISIBLE);
            } else {
                addGroupTab.setVisibility(View.GONE);
            }
            // Unlike the floating button, the add tab always starts the add screen without a scene
            // transition.
            addGroupTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddGroupMemberActivity.class);
                    intent.putExtra("ID", groupId);
                    intent.putExtra("ACCOUNT_TYPE", accountType);
                    intent.putExtra("ACCOUNT_NAME", accountName);
                    intent.putExtra("CONTACT_ID_LIST", buildContactIdMap());
                    intent.putExtra("TITLE", title);
                    startActivity(intent);
                }
            });
            addGroupTab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    getActivity().openOptionsMenu();
                    return true;
                }
            });
        } else {
            // Folder mode hides the add tab and the whole strip; only the background follows the
            // theme.
            addGroupTab.setVisibility(View.GONE);
            groupListScroll.setVisibility(View.GONE);
            if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                    rootContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    rootContainer.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
                }
            }
        }
        // The same cache rule as the floating-button path: cache keyed by folder id in folder
        // mode, else by group id.
        if (indexMap == null || indexMap.isEmpty()) {
            if (hasGroupIds(groupIdList)) {
                loadFolderIndex();
            } else {
                loadGroupIndex();
            }
        }
        final LinearLayout layout = (LinearLayout) rootView
                .findViewById(R.id.groupList);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ContactUtils.dpToPx(getActivity(), 150), height);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Adding the add tab first is what makes it child 0 of the strip, so group tabs start at
        // index 1.
        layout.addView(addGroupTab, params3);
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                final RelativeLayout groupTab = (RelativeLayout) inflater
                        .inflate(R.layout.group_tab, null);
                groupTab.setMinimumWidth(height * 2);
                // The tag equals the tab's index in the strip (i+1 because the add tab is at 0);
                // it is renumbered after each folder opens or closes, so it stays equal to the
                // child index.
                groupTab.setTag(R.string.groupTabKeyNum, i+1);
                final ImageView imageView = (ImageView) groupTab.findViewById(R.id.groupIcon);
                final TextView nameView = (TextView) groupTab.findViewById(R.id.groupName);
                final TextView cntView = (TextView) groupTab.findViewById(R.id.count);
                // A groupfolderid entry marks a folder tab; -1 marks a plain group.
                int groupFolderId = -1;
                if (groups.get(i).get("groupfolderid") != null) {
                    groupFolderId = (Integer)groups.get(i).get("groupfolderid");
                }
                int tabIconNo = 0;
                if (groups.get(i).get("iconNo") != null) {
                    tabIconNo = (Integer)groups.get(i).get("iconNo");
                }
                int tabIconColor = 0;
                if (groups.get(i).get("iconColor") != null) {
                    tabIconColor = (Integer)groups.get(i).get("iconColor");
                    // The colour is stored as the untagged tag only when the entry has one; the
                    // reset loops read it back, with 0 used when it is missing.
                    groupTab.setTag(tabIconColor);
                }
                long tabGroupId = 0;
                if (groups.get(i).get("groupid") != null) {
                    tabGroupId = (Long)groups.get(i).get("groupid");
                }
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        height);
                if (groups.get(i).get("title") != null) {
                    nameView.setText((String)groups.get(i).get("title"));
                }
                nameView.setGravity(Gravity.CLIP_HORIZONTAL);
                nameView.setPadding(20, 0, 20, 0);
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(1, accentColor);
                // The tab whose id equals groupId starts selected: countView points at its label,
                // the add tab text becomes its title plus a fixed suffix, and a plain group is
                // drawn in white on the accent colour.
                if (groupId == tabGroupId) {
                    countView = cntView;
                    groupNameView.setText((String)groups.get(i).get("title") + "に追加");
                    // A folder tab that matches groupId only gets the folder icon; it is not
                    // highlighted and gets no id tag.
                    if (groupFolderId != -1) {
                        imageView.setImageResource(R.drawable.folder);
                    } else {
                        imageView.setImageResource(getIconResource(tabIconNo));
                        imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
                        groupTab.setBackgroundColor(accentColor);
                        groupTab.setTag(R.string.groupId, tabGroupId);
                        nameView.setTextColor(Color.WHITE);
                        if (groups.get(i).get("count") != null) {
                            cntView.setText(String.valueOf(groups.get(i).get("count")));
                        }
                        cntView.setTextColor(Color.WHITE);
                    }
                    // The strip scrolls after layout so the selected tab starts at its left edge.
                    scrollToChild(groupListScroll, groupTab);
                } else {
                    if (groupFolderId != -1) {
                        imageView.setImageResource(R.drawable.folder);
                        // Only folder tabs get the groupFolderId tag, which the auto-open loop at
                        // the end searches for.
                        groupTab.setTag(R.string.groupFolderId, groupFolderId);
                    } else {
                        imageView.setImageResource(getIconResource(tabIconNo));
                        groupTab.setTag(R.string.groupId, tabGroupId);
                        if (groups.get(i).get("count") != null) {
                            cntView.setText(String.valueOf(groups.get(i).get("count")));
                        }
                    }
                    imageView.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                            ContactsApplication.getInstance().getThemeType(), tabIconColor), PorterDuff.Mode.SRC_IN);
                    shape.setColor(Color.parseColor("#F2F2F2"));
                    nameView.setTextColor(Color.BLACK);
                    cntView.setTextColor(accentColor);
                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                    layered.setLayerInset(0, -1, 0, 0, 0);
                    ContactUtils.setViewBackground(groupTab, layered);
                }
                // Final copies for the click listener; index picks this tab's entry from groups
                // when it is tapped.
                final int tabFolderId = groupFolderId;
                final LinearLayout groupListLayout = layout;
                final int index = i;
                groupTab.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A plain group tab switches the whole fragment to that group: title,
                        // icon, group id and account are copied from its entry, then the loader
                        // restarts.
                        if (tabFolderId == -1) {
                            selectedGroup = null;
                            title = (String) groups.get(index).get("title");
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                            if (groups.get(index).get("iconNo") != null) {
                                iconNo = (Integer)groups.get(index).get("iconNo");
                            }
                            if (groups.get(index).get("iconColor") != null) {
                                iconColor = (Integer)groups.get(index).get("iconColor");
                            }
                            // The groupid entry is required here: a missing value fails when
                            // unboxed into the long field.
                            groupId = (Long) groups.get(index).get("groupid");
                            if (groups.get(index).get("accounttype") != null) {
                                accountType = (String) groups.get(index).get("accounttype");
                            }
                            if (groups.get(index).get("accountname") != null) {
                                accountName = (String) groups.get(index).get("accountname");
                            }
                            if (groups.get(index).get("title") != null) {
                                groupNameView.setText((String)groups.get(index).get("title") + "に追加");
                            }
                            if (groupListLayout != null) {
                                // Starts at 1 to skip the add tab: every other top-level tab and
                                // every tab inside an open folder row is drawn unselected with its
                                // stored icon colour, then this tab is highlighted.
                                for (int i = 1; i < groupListLayout.getChildCount(); i++) {
                                    if (groupListLayout.getChildAt(i) instanceof RelativeLayout) {
                                        RelativeLayout tmpTab = (RelativeLayout) groupListLayout.getChildAt(i);
                                        if (!groupTab.equals(tmpTab)) {
                                            int iconColor = 0;
                                            if (tmpTab.getTag() != null) {
                                                iconColor = (Integer) tmpTab.getTag();
                                            }
                                            ImageView imageView = (ImageView) tmpTab.findViewById(R.id.groupIcon);
                                            imageView.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                                                    ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
                                            GradientDrawable shape = new GradientDrawable();
                                            shape.setStroke(1, accentColor);
                                            shape.setColor(Color.parseColor("#F2F2F2"));
                                            ((TextView) tmpTab.findViewById(R.id.groupName)).setTextColor(Color.BLACK);
                                            ((TextView) tmpTab.findViewById(R.id.count)).setTextColor(accentColor);
                                            LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                                            layered.setLayerInset(0, -1, 0, 0, 0);
                                            ContactUtils.setViewBackground(tmpTab, layered);
                                        }
                                    } else if (groupListLayout.getChildAt(i) instanceof LinearLayout) {
                                        LinearLayout childLayout = (LinearLayout) groupListLayout.getChildAt(i);
                                        if (childLayout != null) {
                                            for (int j = 0; j < childLayout.getChildCount(); j++) {
                                                if (childLayout.getChildAt(j) instanceof RelativeLayout) {
                                                    RelativeLayout tmpTab = (RelativeLayout) childLayout.getChildAt(j);
                                                    int iconColor = 0;
                                                    if (tmpTab.getTag() != null) {
                                                        iconColor = (Integer) tmpTab.getTag();
                                                    }
                                                    ImageView imageView = (ImageView) tmpTab.findViewById(R.id.groupIcon);
                                                    imageView.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                                                            ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
                                                    GradientDrawable shape = new GradientDrawable();
                                                    shape.setStroke(1, accentColor);
                                                    shape.setColor(Color.parseColor("#F2F2F2"));
                                                    ((TextView) tmpTab.findViewById(R.id.groupName)).setTextColor(Color.BLACK);
                                                    ((TextView) tmpTab.findViewById(R.id.count)).setTextColor(accentColor);
                                                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                                                    layered.setLayerInset(0, -1, 0, 0, 0);
                                                    ContactUtils.setViewBackground(tmpTab, layered);
                                                }
                                            }
                                        }
                                    }
                                }
                                imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
                                groupTab.setBackgroundColor(accentColor);
                                nameView.setTextColor(Color.WHITE);
                                cntView.setTextColor(Color.WHITE);
                                countView = cntView;
                            }
                            // The add tab's visibility is recomputed for the newly selected
                            // account.
                            unnamedAccount = isUnnamedAccount();
                            if (unnamedAccount) {
                                addGroupTab.setVisibility(View.GONE);
                            } else {
                                addGroupTab.setVisibility(View.VISIBLE);
                            }
                            try {
                                // The restart runs onCreateLoader with the groupId set just above,
                                // so the new group's members replace the list.
                                getLoaderManager().restartLoader(0, null, GroupMemberFragment.this);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A missing open tag counts as closed, so the first tap on a folder
                            // opens it.
                            Object obj = v.getTag(R.string.groupTabKeyIsChild);
                            boolean isChild = false;
                            if (obj != null) {
                                isChild = (Boolean)v.getTag(R.string.groupTabKeyIsChild);
                            }
                            if (isChild) {
                                // folder is open: collapse its child tabs
                                v.setTag(R.string.groupTabKeyIsChild, false);
                                // The open row sits at tabNum + 1, right after the folder tab,
                                // because opening a folder inserts its row there.
                                int tabNum = 0;
                                if (v.getTag(R.string.groupTabKeyNum) != null) {
                                    tabNum = (Integer) v.getTag(R.string.groupTabKeyNum);
                                }
                                final LinearLayout folderChild = (LinearLayout) groupListLayout.getChildAt(tabNum + 1);
                                // Scales the row's width from 1 to 0 over 100 ms; its removal is
                                // posted with the same 100 ms delay so it is taken out after the
                                // animation.
                                ScaleAnimation anim = new ScaleAnimation(1.f, 0.f, 1.f, 1.f);
                                anim.setDuration(100L);
                                groupListLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        groupListLayout.removeView(folderChild);
                                        groupListScroll.invalidate();
                                        if (groupListLayout != null) {
                                            // After the removal every tab's tag is reset to its
                                            // index; for example, in [add, A, folder, row, B],
                                            // removing the row moves B from 4 to 3 and its tag
                                            // becomes 3.
                                            for (int i = 0; i < groupListLayout.getChildCount(); i++) {
                                                if (groupListLayout.getChildAt(i) instanceof RelativeLayout) {
                                                    groupListLayout.getChildAt(i).setTag(R.string.groupTabKeyNum, i);
                                                }
                                            }
                                        }
                                    }
                                }, 100);
                                folderChild.startAnimation(anim);
                            } else {
                                // Opening builds the child row inside a runnable posted 100 ms
                                // later and starts an expand animation on that row.
                                ScaleAnimation anim = new ScaleAnimation(0.f, 1.f, 1.f, 1.f);
                                anim.setDuration(100L);
                                final LinearLayout linearLayout2 = new LinearLayout(getActivity());
                                groupListLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        int tabNum = 0;
                                        if (groupTab.getTag(R.string.groupTabKeyNum) != null) {
                                            tabNum = (Integer) groupTab.getTag(R.string.groupTabKeyNum);
                                        }
                                        // A folder with no child list, or an empty one, inserts
                                        // nothing and stays marked as closed.
                                        final ArrayList<HashMap<String, Object>> childList = findChildGroups(tabFolderId, childGroups);
                                        if (childList != null && childList.size() > 0) {
                                            groupTab.setTag(R.string.groupTabKeyIsChild, true);
                                            for (int i = 0; i < childList.size(); i++) {
                                                final RelativeLayout groupChildTab = (RelativeLayout) inflater
                                                        .inflate(R.layout.group_tab_child, null);
                                                groupChildTab.setMinimumWidth(height * 2);
                                                final ImageView imageView2 = (ImageView) groupChildTab
                                                        .findViewById(R.id.groupIcon);
                                                final TextView nameView2 = (TextView) groupChildTab
                                                        .findViewById(R.id.groupName);
                                                if (childList.get(i).get("title") != null) {
                                                    nameView2.setText((String)childList.get(i).get("title"));
                                                }
                                                final TextView cntView2 = (TextView) groupChildTab
                                                        .findViewById(R.id.count);
                                                if (childList.get(i).get("count") != null) {
                                                    cntView2.setText(String.valueOf(childList.get(i).get("count")));
                                                }
                                                long childGroupId = 0;
                                                if (childList.get(i).get("groupid") != null) {
                                                    childGroupId = (Long)childList.get(i).get("groupid");
                                                }
                                                int childIconNo = 0;
                                                if (childList.get(i).get("iconNo") != null) {
                                                    childIconNo = (Integer)childList.get(i).get("iconNo");
                                                }
                                                // A child whose id equals groupId is drawn selected
                                                // and takes over title, icon and selectedGroup; in
                                                // that case the child map must hold iconNo and
                                                // iconColor as Integer values.
                                                if (groupId == childGroupId) {
                                                    if (childList.get(i).get("title") != null) {
                                                        groupNameView.setText((String)childList.get(i).get("title") + "に追加");
                                                    }
                                                    imageView2.setImageResource(getIconResource(childIconNo));
                                                    imageView2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
                                                    groupChildTab.setBackgroundColor(accentColor);
                                                    nameView2.setTextColor(Color.WHITE);
                                                    cntView2.setTextColor(Color.WHITE);
                                                    if (childList.get(i).get("iconColor") != null) {
                                                        groupChildTab.setTag((Integer)childList.get(i).get("iconColor"));
                                                    }
                                                    countView = (TextView) groupChildTab.findViewById(R.id.count);
                                                    selectedGroup = childList.get(i);
                                                    title = (String) selectedGroup.get("title");
                                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                                                    iconNo = (Integer) selectedGroup.get("iconNo");
                                                    iconColor = (Integer) selectedGroup.get("iconColor");
                                                } else {
                                                    // The other children are drawn unselected, with
                                                    // their icon colour stored as the untagged tag for
                                                    // later resets.
                                                    GradientDrawable shape = new GradientDrawable();
                                                    shape.setStroke(1, accentColor);
                                                    imageView2.setImageResource(getIconResource(childIconNo));
                                                    int childIconColor = 0;
                                                    if (childList.get(i).get("iconColor") != null) {
                                                        childIconColor = (Integer)childList.get(i).get("iconColor");
                                                        groupChildTab.setTag(childIconColor);
                                                    }
                                                    imageView2.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                                                            ContactsApplication.getInstance().getThemeType(), childIconColor), PorterDuff.Mode.SRC_IN);
                                                    shape.setColor(Color.parseColor("#F2F2F2"));
                                                    nameView2.setTextColor(Color.BLACK);
                                                    cntView2.setTextColor(accentColor);
                                                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                                                    layered.setLayerInset(0, -1, 0, 0, 0);
                                                    ContactUtils.setViewBackground(groupChildTab, layered);
                                                }
                                                linearLayout2.setGravity(Gravity.BOTTOM);
                                                final int childPosition = i;
                                                // A child tab selects its group just like a
                                                // top-level tab, but it also records the child map
                                                // as selectedGroup so onLoadFinished can update the
                                                // count stored in it.
                                                groupChildTab.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View childView) {
                                                        countView = (TextView) groupChildTab.findViewById(R.id.count);
                                                        selectedGroup = childList.get(childPosition);
                                                        title = (String) selectedGroup.get("title");
                                                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                                                        iconNo = (Integer) selectedGroup.get("iconNo");
                                                        iconColor = (Integer) selectedGroup.get("iconColor");
                                                        groupId = (Long) childList.get(childPosition).get("groupid");
                                                        if (childList.get(childPosition).get("accounttype") != null) {
                                                            accountType = (String) childList.get(childPosition).get(
                                                                    "accounttype");
                                                        }
                                                        if (childList.get(childPosition).get("accountname") != null) {
                                                            accountName = (String) childList.get(childPosition).get("accountname");
                                                        }
                                                        if (childList.get(childPosition).get("title") != null) {
                                                            groupNameView.setText((String)childList.get(childPosition).get("title") + "に追加");
                                                        }
                                                        if (groupListLayout != null) {
                                                            // Resets every top-level tab from index 1, including
                                                            // folder tabs, and every child tab other than this
                                                            // one, before highlighting this child.
                                                            for (int i = 1; i < groupListLayout.getChildCount(); i++) {
                                                                if (groupListLayout.getChildAt(i) instanceof RelativeLayout) {
                                                                    RelativeLayout childTab = (RelativeLayout) groupListLayout
                                                                            .getChildAt(i);
                                                                    int iconColor = 0;
                                                                    if (childTab.getTag() != null) {
                                                                        iconColor = (Integer) childTab.getTag();
                                                                    }
                                                                    ImageView imageView = (ImageView) childTab.findViewById(R.id.groupIcon);
                                                                    imageView.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                                                                            ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
                                                                    GradientDrawable shape = new GradientDrawable();
                                                                    shape.setStroke(1, accentColor);
                                                                    shape.setColor(Color.parseColor("#F2F2F2"));
                                                                    ((TextView) childTab.findViewById(R.id.groupName)).setTextColor(Color.BLACK);
                                                                    ((TextView) childTab.findViewById(R.id.count)).setTextColor(accentColor);
                                                                    LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                                                                    layered.setLayerInset(0, -1, 0, 0, 0);
                                                                    ContactUtils.setViewBackground(childTab, layered);
                                                                } else if (groupListLayout.getChildAt(i) instanceof LinearLayout) {
                                                                    LinearLayout childLayout = (LinearLayout) groupListLayout.getChildAt(i);
                                                                    for (int j = 0; j < childLayout.getChildCount(); j++) {
                                                                        if (childLayout.getChildAt(j) instanceof RelativeLayout) {
                                                                            RelativeLayout tmpTab = (RelativeLayout) childLayout.getChildAt(j);
                                                                            if (!groupChildTab.equals(tmpTab)) {
                                                                                int iconColor = 0;
                                                                                if (tmpTab.getTag() != null) {
                                                                                    iconColor = (Integer) tmpTab.getTag();
                                                                                }
                                                                                ImageView imageView = (ImageView) tmpTab.findViewById(R.id.groupIcon);
                                                                                imageView.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                                                                                        ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
                                                                                GradientDrawable shape = new GradientDrawable();
                                                                                shape.setStroke(1, accentColor);
                                                                                shape.setColor(Color.parseColor("#F2F2F2"));
                                                                                ((TextView) tmpTab.findViewById(R.id.groupName)).setTextColor(Color.BLACK);
                                                                                ((TextView) tmpTab.findViewById(R.id.count)).setTextColor(accentColor);
                                                                                LayerDrawable layered = new LayerDrawable(new Drawable[]{shape});
                                                                                layered.setLayerInset(0, -1, 0, 0, 0);
                                                                                ContactUtils.setViewBackground(tmpTab, layered);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            imageView2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
                                                            groupChildTab.setBackgroundColor(accentColor);
                                                            nameView2.setTextColor(Color.WHITE);
                                                            cntView2.setTextColor(Color.WHITE);
                                                        }
                                                        // Unlike a top-level tab, a child tab shows the add
                                                        // tab without checking the account.
                                                        addGroupTab.setVisibility(View.VISIBLE);
                                                        try {
                                                            getLoaderManager().restartLoader(0, null, GroupMemberFragment.this);
                                                        } catch (IllegalStateException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                linearLayout2.addView(groupChildTab);
                                            }
                                            groupListLayout.setGravity(Gravity.BOTTOM);
                                            // The row goes right after its folder tab, matching
                                            // the tabNum + 1 position used when it is closed.
                                            groupListLayout.addView(linearLayout2, tabNum + 1);
                                            groupListScroll.invalidate();
                                            if (groupListLayout != null) {
                                                // Renumbers every tab after the insertion so each
                                                // tag again matches its index in the strip.
                                                for (int i = 0; i < groupListLayout.getChildCount(); i++) {
                                                    if (groupListLayout.getChildAt(i) instanceof RelativeLayout) {
                                                        groupListLayout.getChildAt(i).setTag(R.string.groupTabKeyNum, i);
                                                    }
                                                }
                                            }
                                        }
                                        // Only the automatic open at start scrolls the strip to
                                        // the folder; the flag is cleared so later manual taps do
                                        // not scroll.
                                        if (pendingAutoClick) {
                                            scrollToChild(groupListScroll, groupTab);
                                            pendingAutoClick = false;
                                        }
                                    }
                                }, 100);
                                linearLayout2.startAnimation(anim);
                            }
                        }
                    }
                });
                layout.addView(groupTab, params2);
            }
            // Finds the folder tab whose groupFolderId equals the current group's parent and taps
            // it in code, so the folder opens with the current child highlighted; a parent id of
            // -1 matches nothing because only folder tabs carry that tag.
            if (needsToggleIcon) {
                // open the folder that holds the current group
                int parentGroupId = findParentGroupId(childGroups);
                RelativeLayout autoClickGroup = null;
                // At this point the strip holds only the add tab and group tabs, all
                // RelativeLayouts; the add tab has no folder tag and is skipped.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    final RelativeLayout tmpTab = (RelativeLayout) layout.getChildAt(i);
                    if (tmpTab != null) {
                        if (tmpTab.getTag(R.string.groupFolderId) != null) {
                            if (parentGroupId == (Integer)tmpTab.getTag(R.string.groupFolderId)) {
                                autoClickGroup = (RelativeLayout) layout.getChildAt(i);
                                break;
                            }
                        }
                    }
                }
                if (autoClickGroup != null) {
                    pendingAutoClick = true;
                    autoClickGroup.performClick();
                }
            }
        }
    }

    /**
     * Returns the first inner list whose first entry's parentgroupid equals parentId, or null when
     * none does; only the first entry is checked, so each inner list must belong to a single
     * folder.
     */
    private static ArrayList<HashMap<String, Object>> findChildGroups(int parentId,
            ArrayList<ArrayList<HashMap<String, Object>>> childGroups) {
        for (int i = 0; i < childGroups.size(); i++) {
            if (childGroups.get(i) != null && childGroups.get(i).size() > 0
                    && childGroups.get(i).get(0).get("parentgroupid") != null
                    && (Integer) childGroups.get(i).get(0).get("parentgroupid") == parentId) {
                return childGroups.get(i);
            }
        }
        return null;
    }

    /**
     * True only when both fields are null or empty; for example type "x" with a null name gives
     * false.
     */
    private boolean isUnnamedAccount() {
        return TextUtils.isEmpty(accountType) && TextUtils.isEmpty(accountName);
    }

    /**
     * A single group first shows the rows cached by GroupContactsSaveTask, read in their saved
     * order, then starts the loader; folder mode starts the loader at once. initLoader reuses an
     * existing loader with id 0 rather than building a new one.
     */
    @Override
    public void reloadContacts() {
        if (!hasGroupIds(groupIdList)) {
            Index index = new Index();
            index.groupId = groupId;
            // In this branch the list is null or empty, so the query matches on groupId alone.
            index.groupIdList = groupIdList;
            GroupListQueryTask task = new GroupListQueryTask();
            task.listener = new GroupListQueryTask.GroupListListener() {
                @Override
                public void onGroupsLoaded(List<Contact> newContacts) {
                    // A null result leaves the current list on screen, but the loader is still
                    // started afterwards.
                    if (newContacts != null) {
                        contacts = newContacts;
                        if (contacts != null && adapter != null) {
                            adapter.setContacts(contacts);
                            adapter.notifyDataSetChanged();
                        }
                        refreshList();
                    }
                    try {
                        getLoaderManager().initLoader(0, null, GroupMemberFragment.this);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
        } else {
            try {
                getLoaderManager().initLoader(0, null, GroupMemberFragment.this);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ids are the cases of onOptionsItemSelected; items 17 and 18 share order 0 with the mail
     * item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 1, 0,
                getString(R.string.popupGroupMailText));
        menu.add(0, 5, 1,
                getString(R.string.popupGroupSMSText));
        menu.add(0, 12, 2,
                getString(R.string.groupSound));
        menu.add(0, 16, 3,
                getString(R.string.addToGroup));
        menu.add(0, 11, 4,
                getString(R.string.removeFromGroup));
        menu.add(0, 17, 0,
                getString(R.string.groupMailShortcutText));
        menu.add(0, 18, 0,
                getString(R.string.groupSMShortcutText));
        menu.add(0, 19, 5,
                getString(R.string.addGroupShortcutMenu));
    }

    /**
     * Every one of the eight items is hidden for an account with no type and no name, and shown
     * otherwise; items that cannot be found are skipped.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem groupMailItem = menu.findItem(1);
        MenuItem groupSmsItem = menu.findItem(5);
        MenuItem groupSoundItem = menu.findItem(12);
        MenuItem removeGroupItem = menu.findItem(11);
        MenuItem addGroupMemberItem = menu.findItem(16);
        MenuItem groupMailShortcutItem = menu.findItem(17);
        MenuItem groupSmsShortcutItem = menu.findItem(18);
        MenuItem addGroupShortcutItem = menu.findItem(19);
        if (isUnnamedAccount()) {
            if (groupMailItem != null) {
                groupMailItem.setVisible(false);
            }
            if (groupSmsItem != null) {
                groupSmsItem.setVisible(false);
            }
            if (groupSoundItem != null) {
                groupSoundItem.setVisible(false);
            }
            if (removeGroupItem != null) {
                removeGroupItem.setVisible(false);
            }
            if (removeGroupItem != null) {
                removeGroupItem.setVisible(false);
            }
            if (addGroupMemberItem != null) {
                addGroupMemberItem.setVisible(false);
            }
            if (groupMailShortcutItem != null) {
                groupMailShortcutItem.setVisible(false);
            }
            if (groupSmsShortcutItem != null) {
                groupSmsShortcutItem.setVisible(false);
            }
            if (addGroupShortcutItem != null) {
                addGroupShortcutItem.setVisible(false);
            }
        } else {
            if (groupMailItem != null) {
                groupMailItem.setVisible(true);
            }
            if (groupSmsItem != null) {
                groupSmsItem.setVisible(true);
            }
            if (groupSoundItem != null) {
                groupSoundItem.setVisible(true);
            }
            if (removeGroupItem != null) {
                removeGroupItem.setVisible(true);
            }
            if (addGroupMemberItem != null) {
                addGroupMemberItem.setVisible(true);
            }
            if (groupMailShortcutItem != null) {
                groupMailShortcutItem.setVisible(true);
            }
            if (groupSmsShortcutItem != null) {
                groupSmsShortcutItem.setVisible(true);
            }
            if (addGroupShortcutItem != null) {
                addGroupShortcutItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including unknown ids, ends with a true return, so the selection is always
        // reported as handled.
        switch (item.getItemId()) {

            // Two steps: a dialog picks a sound category by label, then OK opens the system
            // ringtone picker for the matching type with request code 2, and onActivityResult
            // applies the picked sound.
            case 12: {
                // group sound
                final String[] sounds = {
                        getString(R.string.selectRingtone),
                        getString(R.string.selectAlarm),
                        getString(R.string.selectNotification),
                        getString(R.string.selectMusic)};
                // Matches the preselected item 0, so pressing OK without a choice selects
                // TYPE_RINGTONE.
                selectedRingtone = sounds[0];
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setSingleChoiceItems(sounds, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        selectedRingtone = sounds[which];
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Stays 0 if no label matches the stored one.
                                        int type = 0;
                                        final int[] soundTypes = {
                                                RingtoneManager.TYPE_RINGTONE,
                                                RingtoneManager.TYPE_ALARM,
                                                RingtoneManager.TYPE_NOTIFICATION,
                                                RingtoneManager.TYPE_ALL};
                                        // The stored label is mapped back to the picker type at its
                                        // position, so labels must be distinct; with duplicates, the
                                        // last match wins.
                                        for (int i = 0; i < sounds.length; i++) {
                                            if (sounds[i]
                                                    .equals(selectedRingtone)) {
                                                type = soundTypes[i];
                                            }
                                        }
                                        final Intent intent = new Intent(
                                                RingtoneManager.ACTION_RINGTONE_PICKER);
                                        intent.putExtra(
                                                RingtoneManager.EXTRA_RINGTONE_TYPE,
                                                type);

                                        final String ringtoneTitle = "Ringtone Test";
                                        // The current default sound for the chosen type is passed
                                        // as the picker's default entry, while the silent and
                                        // default entries are hidden.
                                        final Uri defaultRingtoneUri = RingtoneManager
                                                .getActualDefaultRingtoneUri(
                                                        getActivity(),
                                                        type);
                                        final boolean showSilent = false;
                                        final boolean showDefault = false;

                                        intent.putExtra(
                                                RingtoneManager.EXTRA_RINGTONE_TITLE,
                                                ringtoneTitle);
                                        intent.putExtra(
                                                RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                                                defaultRingtoneUri);
                                        intent.putExtra(
                                                RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                                                showSilent);
                                        intent.putExtra(
                                                RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                                                showDefault);
                                        startActivityForResult(intent, 2);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
                break;
            }
            // Enters selection mode: the strip and add controls are hidden, the adapter redraws
            // with selectMode set, and a 60 dp bar with OK and Cancel appears; both buttons
            // restore the normal screen.
            case 11:
                // remove members from the group
                if (isGroupTabsShown()) {
                    addGroupTab.setVisibility(View.GONE);
                    groupListScroll.setVisibility(View.GONE);
                }
                selectMode = true;
                adapter.notifyDataSetChanged();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.removeGroupMemberTitle, title));
                final LinearLayout buttonLayout = (LinearLayout) rootView
                        .findViewById(R.id.buttonLayout);
                buttonLayout.getLayoutParams().height = ContactUtils
                        .dpToPx(getActivity(), 60);
                buttonLayout.setVisibility(View.VISIBLE);
                if (isGroupTabsShown()) {
                    addGroupTab.setVisibility(View.INVISIBLE);
                } else {
                    addButton.getLayoutParams().height = 0;
                    addButton.setVisibility(View.GONE);
                }
                okButton = (Button) buttonLayout.findViewById(R.id.ok);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Builds one delete per checked contact on the Data row with _ID equal to
                        // its groupDataId, and runs them all in one ContactUpdateTask; a null
                        // contacts list deletes nothing, but the screen still leaves selection
                        // mode.
                        if (contacts != null) {
                            final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i).checked) {
                                    try {
                                        operationList.add(ContentProviderOperation
                                                .newDelete(
                                                        ContactsContract.Data.CONTENT_URI)
                                                .withSelection(
                                                        ContactsContract.Data._ID
                                                                + " = ?",
                                                        new String[]{String.valueOf(contacts.get(i).groupDataId)})
                                                .build());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            ContactUpdateHelper.ContactUpdateTask task = new ContactUpdateHelper.ContactUpdateTask(getActivity());
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operationList});
                        }
                        if (isGroupTabsShown()) {
                            addGroupTab.setVisibility(View.VISIBLE);
                        } else {
                            // The floating button gets back its 50 dp height, which was set to 0
                            // on entering selection mode.
                            addButton.getLayoutParams().height = ContactUtils.dpToPx(getActivity(), 50);
                            addButton.setVisibility(View.VISIBLE);
                            if (plusIcon != null) {
                                plusIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        buttonLayout.getLayoutParams().height = 0;
                        buttonLayout.setVisibility(View.INVISIBLE);
                        selectMode = false;
                        adapter.notifyDataSetChanged();
                        // Selection state is reset here so the next selection starts from zero.
                        selectedCount = 0;
                        okButton.setText("OK");
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                        if (isGroupTabsShown()) {
                            addGroupTab.setVisibility(View.VISIBLE);
                            groupListScroll.setVisibility(View.VISIBLE);
                        }
                    }
                });
                Button cancelButton = (Button) buttonLayout
                        .findViewById(R.id.cancel);
                // Both buttons follow the theme: fixed selectors for "0" and "1", drawables tinted
                // with themeColor for any other theme.
                if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                    cancelButton.setBackgroundResource(R.drawable.selector_ok_button);
                    okButton.setBackgroundResource(R.drawable.selector_ok_button);
                } else {
                    if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                        cancelButton.setBackgroundResource(R.drawable.selector_ok_button_pink);
                        okButton.setBackgroundResource(R.drawable.selector_ok_button_pink);
                    } else {
                        Drawable cancelDrawable = ResourcesCompat.getDrawable(getResources(),
                                R.drawable.btn_default_pressed_holo_dark, getActivity().getTheme());
                        cancelDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                        ContactUtils.setViewBackground(cancelButton, cancelDrawable);
                        Drawable okDrawable = ResourcesCompat.getDrawable(getResources(),
                                R.drawable.btn_default_pressed_holo_dark, getActivity().getTheme());
                        okDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                        ContactUtils.setViewBackground(okButton, okDrawable);
                    }
                }
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        buttonLayout.getLayoutParams().height = 0;
                        buttonLayout.setVisibility(View.INVISIBLE);
                        if (isGroupTabsShown()) {
                            addGroupTab.setVisibility(View.VISIBLE);
                        } else {
                            addButton.getLayoutParams().height = ContactUtils.dpToPx(getActivity(), 50);
                            addButton.setVisibility(View.VISIBLE);
                            if (plusIcon != null) {
                                plusIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        selectMode = false;
                        adapter.notifyDataSetChanged();
                        okButton.setText("OK");
                        selectedCount = 0;
                        // Cancel also clears each contact's checked state.
                        clearSelection();
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                        if (isGroupTabsShown()) {
                            addGroupTab.setVisibility(View.VISIBLE);
                            groupListScroll.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            // Same intent as the floating add button, but this path always uses the scene
            // transition, even with no members.
            case 16:
                // add members to the group
                Intent intent = new Intent(getActivity(), AddGroupMemberActivity.class);
                intent.putExtra("ID", groupId);
                intent.putExtra("ACCOUNT_TYPE", accountType);
                intent.putExtra("ACCOUNT_NAME", accountName);
                HashMap<Integer, Integer> contactIdMap = buildContactIdMap();
                intent.putExtra("CONTACT_ID_LIST", contactIdMap);
                intent.putExtra("TITLE", title);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity());
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                break;
            // The shortcut variants pass true with the group's title and icon; items 1 and 5 pass
            // false with no title and icon 0.
            case 17:
                ContactUtils.sendGroupMail(getActivity(), contacts,
                        true, title, iconNo, iconColor);
                break;
            case 18:
                ContactUtils.sendGroupSms(getActivity(), contacts,
                        true, title, iconNo, iconColor);
                break;
            // Asks for a shortcut name prefilled with the current title; an empty input falls back
            // to that title, and any exception from addGroupShortcut shows the data-too-large
            // toast instead.
            case 19:
                // add a group shortcut
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.input_custom, null);
                final EditText input = (EditText) view.findViewById(R.id.customEdittext);
                input.setText(title);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String shortcutNameHint = getString(R.string.shortcutNameHint);
                builder.setTitle(getString(R.string.editTitle, shortcutNameHint));
                builder.setView(view)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                            @Override
                            public void onClick(DialogInterface mainDialog, int which) {
                                // The local title shadows the field, so the typed name goes only
                                // into the shortcut and the fragment's title does not change.
                                String title = GroupMemberFragment.this.title;
                                if (input.getText() != null && !TextUtils.isEmpty(input.getText().toString())) {
                                    title = input.getText().toString();
                                }
                                try {
                                    ContactUtils.addGroupShortcut(getActivity(), title, groupId, accountType,
                                            accountName, iconNo, iconColor, readOnly);
                                } catch (Exception e) {
                                    ContactUtils.showToast(getActivity(), getString(R.string.dataTooLargeMsg));
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
                // Shows the keyboard for the name field as soon as the dialog is open.
                ContactUtils.showSoftInput(getActivity(), input);
                break;
            case 1:
                ContactUtils.sendGroupMail(getActivity(), contacts, false, null, 0, 0);
                break;
            case 5:
                ContactUtils.sendGroupSms(getActivity(), contacts, false, null, 0, 0);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps each member's contact id to its group data id, or returns null when contacts is null; a
     * repeated id keeps the last value, for example (5,40),(9,41) gives {5=40, 9=41}.
     */
    final HashMap<Integer, Integer> buildContactIdMap() {
        HashMap<Integer, Integer> contactIdMap = null;
        if (contacts != null) {
            contactIdMap = new HashMap<>();
            for (int i = 0; i < contacts.size(); i++) {
                contactIdMap.put(contacts.get(i).id, contacts.get(i).groupDataId);
            }
        }
        return contactIdMap;
    }

    /**
     * Request 2 writes the picked URI as CUSTOM_RINGTONE on every member's contactUri, split into
     * several update tasks; request 6 takes the URI from getData and sends all updates in one
     * task.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            final Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI leaves every member's ringtone unchanged.
            if (uri != null) {
                String ringtone = uri.toString();
                ArrayList<ContentProviderOperation> operationList = null;
                ArrayList<ArrayList<ContentProviderOperation>> operationSets = new ArrayList<ArrayList<ContentProviderOperation>>();
                if (contacts != null) {
                    // split the updates into batches of 400 operations
                    for (int i = 0; i < contacts.size(); i++) {
                        // A new list starts at every multiple of 400, so 950 members give lists of
                        // 400, 400 and 150, each run as its own task on the thread pool.
                        if (i % 400 == 0) {
                            operationList = new ArrayList<ContentProviderOperation>(400);
                            operationSets.add(operationList);
                        }
                        operationList
                                .add(ContentProviderOperation.newUpdate(Uri.parse(contacts.get(i).contactUri))
                                        .withValue(ContactsContract.Data.CUSTOM_RINGTONE, ringtone)
                                        .build());
                    }
                    for (int i = 0; i < operationSets.size(); i++) {
                        ContactUpdateHelper.ContactUpdateTask task =
                                new ContactUpdateHelper.ContactUpdateTask(getActivity());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operationSets.get(i)});
                    }
                }
            }
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            if (uri != null) {
                String ringtone = uri.toString();
                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        operationList
                                .add(ContentProviderOperation.newUpdate(Uri.parse(contacts.get(i).contactUri))
                                        .withValue(ContactsContract.Data.CUSTOM_RINGTONE, ringtone)
                                        .build());
                    }
                }
                // This task runs even when contacts is null, with an empty operation list.
                ContactUpdateHelper.ContactUpdateTask task = new ContactUpdateHelper.ContactUpdateTask(getActivity());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operationList});
            }
        }
    }

    /**
     * Reads the folder's cached index by folderId and installs both maps; when the application
     * instance is null the result map is empty, so both fields become null.
     */
    private void loadFolderIndex() {
        GroupFolderIndexLoadTask task = new GroupFolderIndexLoadTask();
        task.listener = new GroupFolderIndexLoadTask.FolderIndexListener() {
            @Override
            public void onIndexLoaded(Map<String, Map<String, Integer>> resultMap) {
                indexMap = resultMap.get("INDEX_MAP");
                indexMemberMap = resultMap.get("INDEX_MEMBER_MAP");
                if (listView != null) {
                    listView.setStateListener(sectionIndexer);
                    listView.requestLayout();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderId);
    }

    /**
     * Same as loadFolderIndex, but reads the single-group cache keyed by groupId.
     */
    private void loadGroupIndex() {
        GroupIndexLoadTask task = new GroupIndexLoadTask();
        task.listener = new GroupIndexLoadTask.GroupIndexListener() {
            @Override
            public void onIndexLoaded(Map<String, Map<String, Integer>> resultMap) {
                indexMap = resultMap.get("INDEX_MAP");
                indexMemberMap = resultMap.get("INDEX_MEMBER_MAP");
                if (listView != null) {
                    listView.setStateListener(sectionIndexer);
                    listView.requestLayout();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupId);
    }
    /**
     * Reloads the cached index from the table that matches the current mode.
     */
    @Override
    public void refreshGroupIndex() {
        if (hasGroupIds(groupIdList)) {
            loadFolderIndex();
        } else {
            loadGroupIndex();
        }
    }

    /**
     * Null or empty means single-group mode; any element means folder mode.
     */
    static boolean hasGroupIds(ArrayList<Long> groupIdList) {
        return groupIdList != null && !groupIdList.isEmpty();
    }

    /**
     * The tab strip needs the preference on and must not be running as a group shortcut.
     */
    public boolean isGroupTabsShown() {
        return showAnotherGroupTab && (!groupShortcut);
    }

    @Override
    public int getSize() {
        // Returns the shared scroll offset saved by onScrollChanged, or -1 before any scroll.
        return savedScrollY;
    }

    @Override
    public void onScrollChanged(int scrollPosition) {
        // Stores the list's current offset first, so updateToolbarOnScroll gets both the reported
        // position and the saved offset.
        if (listView != null) {
            savedScrollY = listView.getCurrentScrollY();
        }
        ContactUtils.updateToolbarOnScroll((AppCompatActivity)getActivity(), scrollPosition, savedScrollY);
    }

    /**
     * Clears every cached index row of one group; GroupIndexSaveTask calls it before inserting the
     * new rows.
     */
    static void deleteGroupIndexCache(Context context, long groupId) {
        String sql = "DELETE FROM INDEX_GROUP_CACHE WHERE GROUP_ID=".concat(String.valueOf(groupId));
        SQLiteDatabase db = GroupIndexDbHelper.getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            // a failed cleanup is ignored
        }
    }

    @Override
    public boolean isSearchLayoutVisible() {
        // Always false: this screen reports its search layout as never visible.
        return false;
    }

    /**
     * Replaces a group's cached members in one transaction: all rows of the group are deleted,
     * then one row per contact is inserted. An exception ends the transaction without marking it
     * successful, so the delete is rolled back and the old rows remain.
     */
    static final class GroupContactsSaveTask extends AsyncTask<Index, Void, Void> {

        @Override
        protected Void doInBackground(Index... indexes) {
            return saveGroupContacts(indexes);
        }

        private static Void saveGroupContacts(Index... indexes) {
            // A null Index gives group id 0 and no contacts, so only the delete for GROUP_ID '0'
            // runs.
            Index index = indexes[0];
            List<Contact> contacts = null;
            long groupId = 0;
            if (index != null) {
                contacts = index.contacts;
                groupId = index.groupId;
            }
            String deleteSql = "DELETE FROM CONTACTS_GROUP WHERE GROUP_ID='" + groupId + "';";
            ContactsGroupDbHelper helper = ContactsGroupDbHelper.getInstance(ContactsApplication.getInstance());
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL(deleteSql);
                if (contacts != null && contacts.size() > 0) {
                    for (int i = 0; i < contacts.size(); i++) {
                        String nickname = null;
                        // Only the first nickname, phone, email and organization of each contact
                        // are stored.
                        if (contacts.get(i).nicknames != null && contacts.get(i).nicknames.size() > 0) {
                            nickname = contacts.get(i).nicknames.get(0);
                        }
                        String phoneNumber = null;
                        if (contacts.get(i).phones != null && contacts.get(i).phones.size() > 0) {
                            phoneNumber = contacts.get(i).phones.get(0);
                        }
                        String mailAddress = null;
                        if (contacts.get(i).emails != null && contacts.get(i).emails.size() > 0) {
                            mailAddress = contacts.get(i).emails.get(0);
                        }
                        String organization = null;
                        if (contacts.get(i).organizations != null && contacts.get(i).organizations.size() > 0) {
                            organization = contacts.get(i).organizations.get(0);
                        }
                        // Only the exact string "1" is stored as starred; null or any other value
                        // becomes 0.
                        String starred = "0";
                        if (contacts.get(i).starred != null && "1".equals(contacts.get(i).starred)) {
                            starred = "1";
                        }
                        // NO holds the list position, which GroupListQueryTask orders by, so
                        // cached members come back in the loader's order.
                        String sql = "INSERT INTO CONTACTS_GROUP"
                                + "(GROUP_ID, CONTACT_ID, DATA_ID, GROUP_DATA_ID, CONTACT_URI," +
                                " THUMNAIL_DATA, NAME, FURIGANA_SEI, FURIGANA_NA, NICKNAME," +
                                " PHONE_NUMBER, MAIL_ADDRESS, ARGANIZATION, SORT_STRING," +
                                " STARRED, NO)VALUES(" + groupId + ", "
                                + contacts.get(i).id + ", " + contacts.get(i).dataId + ", "
                                + contacts.get(i).groupDataId + ", "
                                + ContactUtils.toSqlString(contacts.get(i).contactUri)
                                + ", "
                                + ContactUtils.toSqlString(contacts.get(i).thumbUri)
                                + ", "
                                + ContactUtils.toSqlString(contacts.get(i).displayName)
                                + ", "
                                + ContactUtils.toSqlString(contacts.get(i).phoneticFamilyName)
                                + ", "
                                + ContactUtils.toSqlString(contacts.get(i).phoneticGivenName)
                                + ", "
                                + ContactUtils.toSqlString(nickname)
                                + ", "
                                + ContactUtils.toSqlString(phoneNumber)
                                + ", "
                                + ContactUtils.toSqlString(mailAddress)
                                + ", "
                                + ContactUtils.toSqlString(organization)
                                + ", "
                                + ContactUtils.toSqlString(contacts.get(i).sortKey)
                                + ", " + starred + ", " + i + ");";
                        db.execSQL(sql);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return null;
        }
    }

    /**
     * Reads a group's cached index in the background and hands it to the listener on the main
     * thread; rows with TYPE 0 go to INDEX_MAP, TYPE 1 to INDEX_MEMBER_MAP, other types are
     * skipped, and a repeated name keeps its last row.
     */
    static final class GroupIndexLoadTask extends AsyncTask<Long, Void, Map<String, Map<String, Integer>>> {

        GroupIndexListener listener;

        @Override
        protected Map<String, Map<String, Integer>> doInBackground(Long... longArray) {
            return queryGroupIndex(longArray);
        }

        @Override
        protected void onPostExecute(Map<String, Map<String, Integer>> resultMap) {
            if (listener != null) {
                listener.onIndexLoaded(resultMap);
            }
        }

        private static Map<String, Map<String, Integer>> queryGroupIndex(Long... longArray) {
            long groupId = longArray[0];
            Map<String, Map<String, Integer>> resultMap = new HashMap<>();
            // Without an application instance the result map is empty, and callers then read null
            // for both keys.
            if (ContactsApplication.getInstance() != null) {
                GroupIndexDbHelper helper = GroupIndexDbHelper.getInstance(ContactsApplication.getInstance());
                SQLiteDatabase db = helper.getWritableDatabase();
                String sql = "SELECT INDEX_NAME, INDEX_NO, TYPE FROM INDEX_GROUP_CACHE WHERE GROUP_ID="
                        .concat(String.valueOf(groupId));
                Map<String, Integer> indexMap = new HashMap<String, Integer>();
                Map<String, Integer> indexMemberMap = new HashMap<String, Integer>();
                Cursor group = null;
                try {
                    group = db.rawQuery(sql, null);
                    while (group.moveToNext()) {
                        String name = group.getString(0);
                        int index = group.getInt(1);
                        int type = group.getInt(2);
                        if (type == 0) {
                            indexMap.put(name, index);
                        } else if (type == 1) {
                            indexMemberMap.put(name, index);
                        }
                    }
                } finally {
                    group.close();
                }
                resultMap.put("INDEX_MAP", indexMap);
                resultMap.put("INDEX_MEMBER_MAP", indexMemberMap);
            }
            return resultMap;
        }

        /**
         * Receives the map keyed INDEX_MAP and INDEX_MEMBER_MAP on the main thread.
         */
        interface GroupIndexListener {
            void onIndexLoaded(Map<String, Map<String, Integer>> indexMap);
        }
    }

    /**
     * Same as GroupIndexLoadTask, but reads INDEX_GROUP_FOLDER_CACHE by folder id.
     */
    static final class GroupFolderIndexLoadTask extends AsyncTask<Long, Void, Map<String, Map<String, Integer>>> {

        FolderIndexListener listener;

        @Override
        protected Map<String, Map<String, Integer>> doInBackground(Long... longArray) {
            return queryFolderIndex(longArray);
        }

        @Override
        protected void onPostExecute(Map<String, Map<String, Integer>> resultMap) {
            if (listener != null) {
                listener.onIndexLoaded(resultMap);
            }
        }

        private static Map<String, Map<String, Integer>> queryFolderIndex(Long... longArray) {
            long folderId = longArray[0];
            Map<String, Map<String, Integer>> resultMap = new HashMap<>();
            if (ContactsApplication.getInstance() != null) {
                GroupFolderIndexDbHelper helper = GroupFolderIndexDbHelper.getInstance(ContactsApplication.getInstance());
                SQLiteDatabase db = helper.getWritableDatabase();
                String sql = "SELECT INDEX_NAME, INDEX_NO, TYPE FROM INDEX_GROUP_FOLDER_CACHE WHERE FOLDER_ID="
                        .concat(String.valueOf(folderId));
                Map<String, Integer> indexMap = new HashMap<String, Integer>();
                Map<String, Integer> indexMemberMap = new HashMap<String, Integer>();
                Cursor group = null;
                try {
                    group = db.rawQuery(sql, null);
                    while (group.moveToNext()) {
                        String name = group.getString(0);
                        int index = group.getInt(1);
                        int type = group.getInt(2);
                        if (type == 0) {
                            indexMap.put(name, index);
                        } else if (type == 1) {
                            indexMemberMap.put(name, index);
                        }
                    }
                } finally {
                    group.close();
                }
                resultMap.put("INDEX_MAP", indexMap);
                resultMap.put("INDEX_MEMBER_MAP", indexMemberMap);
            }
            return resultMap;
        }

        interface FolderIndexListener {
            void onIndexLoaded(Map<String, Map<String, Integer>> resultMap);
        }
    }

    /**
     * Replaces a group's cached index: the old rows are deleted, then entries from indexMap are
     * written with TYPE 0 and entries from memberIndexMap with TYPE 1, matching the types
     * GroupIndexLoadTask reads; a null map writes no rows of its type.
     */
    static final class GroupIndexSaveTask extends AsyncTask<Index, Void, Void> {
        @Override
        protected Void doInBackground(Index... indexes) {
            Index index = indexes[0];
            long groupId = 0;
            if (index != null) {
                groupId = index.groupId;
            }
            SQLiteDatabase db;
            deleteGroupIndexCache(ContactsApplication.getInstance(), groupId);
            GroupIndexDbHelper helper = GroupIndexDbHelper.getInstance(ContactsApplication.getInstance());
            db = helper.getWritableDatabase();
            if (index != null && index.indexMap != null) {
                for (Map.Entry<String, Integer> entry : index.indexMap.entrySet()) {
                    String sql = "INSERT INTO INDEX_GROUP_CACHE(GROUP_ID," +
                            " INDEX_NAME, INDEX_NO, TYPE)" +
                            "VALUES(" + groupId + ", "
                            + ContactUtils.toSqlString(entry.getKey()) + ", " + entry.getValue() + ", 0);";
                    db.execSQL(sql);
                }
            }
            if (index != null && index.memberIndexMap != null) {
                for (Map.Entry<String, Integer> entry : index.memberIndexMap.entrySet()) {
                    String sql = "INSERT INTO INDEX_GROUP_CACHE(GROUP_ID," +
                            " INDEX_NAME, INDEX_NO, TYPE)" +
                            "VALUES(" + groupId + ", "
                            + ContactUtils.toSqlString(entry.getKey()) + ", " + entry.getValue() + ", 1);";
                    db.execSQL(sql);
                }
            }
            return null;
        }
    }

    /**
     * Folder counterpart of GroupIndexSaveTask, keyed by folderId; the delete binds the id as an
     * argument.
     */
    public static final class GroupFolderIndexSaveTask extends AsyncTask<Index, Void, Void> {
        @Override
        protected Void doInBackground(Index... indexes) {
            Index index = indexes[0];
            long folderId = 0;
            if (index != null) {
                folderId = index.folderId;
            }
            SQLiteDatabase db;
            GroupFolderIndexDbHelper helper = GroupFolderIndexDbHelper.getInstance(ContactsApplication.getInstance());
            db = helper.getWritableDatabase();
            db.delete("INDEX_GROUP_FOLDER_CACHE", "FOLDER_ID=?", new String[]{String.valueOf(folderId)});
            if (index != null && index.indexMap != null) {
                for (Map.Entry<String, Integer> entry : index.indexMap.entrySet()) {
                    String sql = "INSERT INTO INDEX_GROUP_FOLDER_CACHE(FOLDER_ID," +
                            " INDEX_NAME, INDEX_NO, TYPE)" +
                            "VALUES(" + folderId + ", "
                            + ContactUtils.toSqlString(entry.getKey()) + ", " + entry.getValue() + ", 0);";
                    db.execSQL(sql);
                }
            }
            if (index != null && index.memberIndexMap != null) {
                for (Map.Entry<String, Integer> entry : index.memberIndexMap.entrySet()) {
                    String sql = "INSERT INTO INDEX_GROUP_FOLDER_CACHE(FOLDER_ID," +
                            " INDEX_NAME, INDEX_NO, TYPE)" +
                            "VALUES(" + folderId + ", "
                            + ContactUtils.toSqlString(entry.getKey()) + ", " + entry.getValue() + ", 1);";
                    db.execSQL(sql);
                }
            }
            return null;
        }
    }

    /**
     * Builds only the section map for the given contacts; it returns null when the application
     * instance, the page or its contacts are null, and the listener then keeps the current index.
     */
    public static final class MemberListLoadTask extends AsyncTask<Page, Void, Index> {

        MemberListListener listener;

        @Override
        protected Index doInBackground(Page... pages) {
            if (ContactsApplication.getInstance() != null && pages[0] != null && pages[0].contacts != null) {
                Index result = new Index();
                result.indexMap = ContactUtils.buildIndexMap(ContactsApplication.getInstance(), pages[0].contacts);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Index index) {
            if (listener != null) {
                listener.onMembersLoaded(index);
            }
        }

        interface MemberListListener {
            void onMembersLoaded(Index index);
        }
    }

    /**
     * Builds the section map with the page's two list sizes plus the member map; it returns null
     * under the same conditions as MemberListLoadTask.
     */
    static final class MemberIndexLoadTask extends AsyncTask<Page, Void, Index> {

        MemberIndexListener listener;

        @Override
        protected Index doInBackground(Page... pages) {
            if (ContactsApplication.getInstance() != null && pages[0] != null && pages[0].contacts != null) {
                Index result = new Index();
                result.indexMap = ContactUtils.createIndexMapWithSizes(ContactsApplication.getInstance(),
                        pages[0].contacts, pages[0].japaneseListSize, pages[0].otherListSize);
                result.memberIndexMap = ContactUtils.createExtraIndexMap(ContactsApplication.getInstance(), pages[0].contacts);
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Index index) {
            if (listener != null) {
                listener.onMembersLoaded(index);
            }
        }

        interface MemberIndexListener {
            void onMembersLoaded(Index index);
        }
    }

    /**
     * Reads cached members from CONTACTS_GROUP for one group, or for every group in the Index's
     * list, ordered by the NO position written when they were saved.
     */
    static final class GroupListQueryTask extends AsyncTask<Index, Void, List<Contact>> {

        private GroupListListener listener;

        @Override
        protected List<Contact> doInBackground(Index... indexes) {
            Index index = indexes[0];
            long groupId = 0;
            String where = "";
            ArrayList<Long> groupIdList = null;
            if (index != null) {
                groupIdList = index.groupIdList;
                groupId = index.groupId;
            }
            if (hasGroupIds(groupIdList)) {
                StringBuilder whereBuilder = new StringBuilder();
                // Every id but the last ends with OR; for example [3, 7] gives " GROUP_ID='3' OR
                // GROUP_ID='7' ", and the full query ends "WHERE GROUP_ID='3' OR GROUP_ID='7'
                // ORDER BY NO".
                for (int i = 0; i < groupIdList.size(); i++) {
                    whereBuilder.append((i != groupIdList.size()-1)?
                            " GROUP_ID='" + groupIdList.get(i) + "' OR" :
                            " GROUP_ID='" + groupIdList.get(i) + "' ");
                }
                where = whereBuilder.toString();
            } else {
                where = " GROUP_ID='" + groupId + "' ";
            }
            String sql = "SELECT CONTACT_ID, DATA_ID, GROUP_DATA_ID," +
                    " CONTACT_URI, THUMNAIL_DATA, NAME, FURIGANA_SEI, FURIGANA_NA, NICKNAME," +
                    " PHONE_NUMBER, MAIL_ADDRESS, ARGANIZATION, SORT_STRING, NO" +
                    " FROM CONTACTS_GROUP WHERE" + where + "ORDER BY NO";
            List<Contact> resultList = null;
            // Without an application instance the task returns null, and reloadContacts then
            // leaves the list unchanged.
            if (ContactsApplication.getInstance() != null) {
                resultList = ContactUtils.queryGroupContacts(ContactsApplication.getInstance(), sql);
                resultList.size();
            }
            return resultList;
        }

        @Override
        protected void onPostExecute(List<Contact> contactList) {
            if (listener != null) {
                listener.onGroupsLoaded(contactList);
            }
        }

        interface GroupListListener {
            void onGroupsLoaded(List<Contact> contactList);
        }
    }
}
