/*
 * Lets the user choose which contacts of one account belong to a contact group, then writes the
 * added and removed memberships to the contacts provider in one batch. newInstance packs the group
 * id, account, existing member map and toolbar look into arguments. onCreateView reads them back
 * while it styles the toolbar and buttons and wires up the keyword box and buttons. reloadContacts
 * narrows the app-wide contact list to contacts with a raw contact in the account, checks those
 * already in the group, starts an index task and shows the list, while search swaps the adapter to
 * a keyword-filtered view. The OK button hands the whole narrowed list to SaveMembersTask, which
 * compares each checked flag with the existing member map.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.Index;
import jp.com.quavetia.contactsxpro.model.Page;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Fragment for adding and removing group members. Much of its state (contacts, listView, adapter,
 * sectionIndexer, okButton, selectedCount, progressLayout, notFoundText and the search options) is
 * inherited from ContactUpdateHelper rather than declared here.
 */
public final class AddGroupMemberFragment extends ContactUpdateHelper
        implements
            LoaderManager.LoaderCallbacks<Map<String, Object>> {

    /**
     * Keyword box; its text watcher drives both searching and the clearing of a search.
     */
    protected AutoCompleteTextView keywordView = null;
    /**
     * Last non-empty keyword typed, or "" after the box is cleared. afterTextChanged compares
     * against it so an unchanged keyword does not search again, and the search button reuses it.
     */
    private String lastKeyword = "";
    /**
     * Inflated layout; null until onCreateView runs, which isSearchLayoutVisible checks for.
     */
    protected View rootView = null;
    /**
     * Group row id written into each inserted GroupMembership row.
     */
    private long groupId = 0L;
    /**
     * With the next field, selects which raw contacts reloadContacts keeps and which raw contact
     * SaveMembersTask links when a contact spans several accounts.
     */
    private String accountType = null;
    private String accountName = null;
    /**
     * Maps the contact id of a current member to the id of its GroupMembership Data row. The key
     * marks a contact as already in the group, and the value is the row _id deleted when that
     * contact is unchecked. May be null, which markSelectedMembers and SaveMembersTask both treat
     * as no existing members.
     */
    protected HashMap<Integer, Integer> existingContactIds = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Asks the host to include this fragment in options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Drawable groupIcon = null;

        // Preference, false when unset, choosing whether the group icon takes the group's own
        // color or a theme-based color.
        boolean coloredIcon = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("groupIconColor", false);

        LinearLayout linlaHeaderProgress;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.group_member_add, container, false);

        // Toolbar arguments stored by newInstance; getInt returns 0 for a missing key, which
        // selects the default icon below.
        int iconNo = getArguments().getInt("ICON_NO");
        int iconColor = getArguments().getInt("ICON_COLOR");
        String title = getArguments().getString("TITLE");

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Icon number 0 means no custom icon, so the default group drawable is used; any other
        // number is resolved to a drawable through ContactUtils.
        if (iconNo == 0) {
            groupIcon = getResources().getDrawable(R.drawable.group_default_icon);
        } else {
            groupIcon = getResources()
                    .getDrawable(ContactUtils.getGroupIconResId(getActivity(), iconNo));
        }

        // With the preference on, the icon takes the group's color; otherwise theme type "2" uses
        // the theme color and any other theme uses white. Every branch passes its color through
        // resolveIconColor for the current theme and tints with SRC_IN, which keeps the icon's
        // shape and replaces its color.
        if (coloredIcon) {
            groupIcon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                    ContactsApplication.getInstance().getThemeType(), iconColor), PorterDuff.Mode.SRC_IN);
        } else {
            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                groupIcon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                        ContactsApplication.getInstance().getThemeType(),
                        ContactUtils.getThemeColor(getActivity())),
                        PorterDuff.Mode.SRC_IN);
            } else {
                groupIcon.setColorFilter(ContactUtils.resolveIconColor(ContactsApplication.getInstance(),
                        ContactsApplication.getInstance().getThemeType(), Color.WHITE), PorterDuff.Mode.SRC_IN);
            }
        }

        // The toolbar is prepared and then installed as the support action bar before its icon and
        // title are set, since getSupportActionBar refers to the installed toolbar.
        ContactUtils.setupToolbar(getActivity(), toolbar, null);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(groupIcon);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.addGroupMemberTitle, title));

        // Adds 6 dp of left padding to the toolbar's icon view.
        ContactUtils.getToolbarIconView(toolbar)
                .setPadding(ContactUtils.dpToPx((Context) getActivity(), 6), 0, 0, 0);

        if (AppConstants.debugEnabled) {
            rootView.findViewById(R.id.baseLayout);
            rootView.findViewById(android.R.id.list);
            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                getActivity();
                ContactsApplication.getInstance();
            } else {
                getActivity();
            }
        }

        // Handed to the superclass as the loading indicator; afterTextChanged reads its visibility
        // to hold off searching while it shows.
        linlaHeaderProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        setProgressLayout(linlaHeaderProgress);

        // Group and account values from newInstance. The member map is cast back from
        // Serializable; getSerializable returns null when the key is absent.
        groupId = getArguments().getLong("ID");
        accountType = getArguments().getString("ACCOUNT_TYPE");
        accountName = getArguments().getString("ACCOUNT_NAME");
        existingContactIds = (HashMap<Integer, Integer>) getArguments()
                .getSerializable("CONTACT_ID_LIST");

        // Made visible by search when no contact matches.
        notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
        setNotFoundView(notFoundText);

        keywordView = (AutoCompleteTextView) rootView.findViewById(R.id.keyword);
        // Threshold 1 lets completion suggestions appear after a single character.
        keywordView.setThreshold(1);
        keywordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text inserted by choosing a suggestion is skipped here, so a completion does not
                // start a search of its own.
                if (keywordView.isPerformingCompletion()) {
                    return;
                }

                String keyword = keywordView.getText().toString();

                // No change since the last keyword means nothing to do. This also makes clearing
                // run only once: after a clear lastKeyword is "", so an empty box returns here.
                if (lastKeyword.equals(keyword)) {
                    return;
                }
                if (!"".equals(keyword)) {
                    lastKeyword = keyword;
                    // While the loading indicator is visible or invisible rather than gone, the
                    // keyword is only recorded. For example, typing "ab" during a load stores "ab"
                    // without filtering, and the search button can run it later.
                    if (!(progressLayout != null && progressLayout.getVisibility() != View.GONE)) {
                        search(lastKeyword);
                    }
                } else {
                    // An empty box restores the section indexer, clears the search state and
                    // returns the adapter to the full contact list.
                    if (listView != null) {
                        listView.setStateListener(sectionIndexer);
                        listView.invalidate();
                    }
                    lastKeyword = "";
                    clearSearch();
                    adapter.setContacts(contacts);
                }
            }
        });

        Button cancel = (Button) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No SaveMembersTask runs on this path; the selection is cleared and the host
                // activity finishes.
                clearSelection();
                getActivity().finish();
            }
        });

        final RelativeLayout baseLayout;

        baseLayout = (RelativeLayout) rootView.findViewById(R.id.baseLayout);

        okButton = (Button) rootView.findViewById(R.id.ok);
        // Text color chosen for contrast against the theme color, used only by the custom-colored
        // buttons in the last branch.
        int textColor = ContactUtils.getContrastColor(themeColor);
        // Themes "0" and "1" use fixed button drawables on a white background. Any other theme
        // tints a pressed-button drawable with the theme color for each button and uses the
        // application's background color.
        if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
            cancel.setBackgroundResource(R.drawable.selector_ok_button);
            okButton.setBackgroundResource(R.drawable.selector_ok_button);
            (baseLayout).setBackgroundColor(
                    ContextCompat.getColor(getActivity(), R.color.white));
        } else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
            cancel.setBackgroundResource(R.drawable.selector_ok_button_pink);
            okButton.setBackgroundResource(R.drawable.selector_ok_button_pink);
            (baseLayout).setBackgroundColor(
                    ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            Drawable icon = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.btn_default_pressed_holo_dark,
                    getActivity().getTheme());
            // getDrawable can return null, in which case the button keeps its background but still
            // gets its colors set.
            if (icon != null) {
                icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                ContactUtils.setViewBackground(cancel, icon);
            }
            getActivity();
            ContactUtils.setButtonColors(cancel, themeColor, textColor);

            icon = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.btn_default_pressed_holo_dark,
                    getActivity().getTheme());
            if (icon != null) {
                icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                ContactUtils.setViewBackground(okButton, icon);
            }
            getActivity();
            ContactUtils.setButtonColors(okButton, themeColor, textColor);
            (baseLayout)
                    .setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes the whole account-filtered contact list rather than the search result, so
                // the save compares the checked flag of every loaded contact with the existing
                // members.
                new SaveMembersTask(getActivity()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, contacts);
            }
        });

        ImageView delete = (ImageView) rootView.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which restores the full list when a
                // keyword was in use.
                keywordView.setText("");
            }
        });

        ImageView searchButton = (ImageView) rootView.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reruns the last recorded keyword, which is how a keyword typed while loading
                // gets searched.
                search(lastKeyword);
            }
        });

        return rootView;
    }

    /**
     * Builds the fragment with its arguments; the keys here must match those read in onCreateView.
     */
    public static AddGroupMemberFragment newInstance(long groupId,
            String accountType,
            String accountName,
            HashMap<Integer, Integer> existingContactIds,
            String title,
            int iconNo,
            int iconColor) {
        AddGroupMemberFragment instance = new AddGroupMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("ID", groupId);
        bundle.putBoolean("ADD_GROUP_FLAG", true);
        bundle.putString("ACCOUNT_TYPE", accountType);
        bundle.putString("ACCOUNT_NAME", accountName);
        bundle.putSerializable("CONTACT_ID_LIST", existingContactIds);
        bundle.putString("TITLE", title);
        bundle.putInt("ICON_NO", iconNo);
        bundle.putInt("ICON_COLOR", iconColor);
        bundle.putBoolean("ADD_GROUP_MEMBER_FLAG", true);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Reattaches the section indexer to the list and redraws it; does nothing before the list view
     * exists.
     */
    @Override
    public final void refreshList() {
        if (listView != null) {
            listView.setStateListener(sectionIndexer);
            listView.invalidate();
        }
    }

    @Override
    public final void reloadContacts() {
        // Collects the contact id of every raw contact in this account. A null cursor leaves this
        // list empty, which empties the contact list below; the finally block closes the cursor
        // even if reading fails.
        final Cursor cursor = getActivity().getContentResolver()
                .query(RawContacts.CONTENT_URI,
                        new String[] {
                            RawContacts.CONTACT_ID
                        }, RawContacts.ACCOUNT_TYPE + "=?" + " AND "
                                + RawContacts.ACCOUNT_NAME + "=?",
                        new String[] {
                                accountType, accountName
                        },
                        null);
        final List<Integer> accountContactIds = new ArrayList<Integer>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    accountContactIds.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }

        // Keeps, in application order, each loaded contact whose id occurs among those raw
        // contacts. A contact with several matching raw contacts is still added once per entry in
        // the application list.
        ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
        if (ContactsApplication.getInstance().contactList != null) {
            for (int i = 0; i < ContactsApplication.getInstance().contactList.size(); i++) {
                if (accountContactIds
                        .contains(ContactsApplication.getInstance().contactList.get(i).id)) {
                    filteredContacts.add(ContactsApplication.getInstance().contactList.get(i));
                }
            }
        }

        // The narrowed list replaces contacts before markSelectedMembers, which sets the checked
        // flags and the OK count on these same objects.
        contacts = filteredContacts;
        markSelectedMembers(contacts);
        // Both index tasks run on the thread pool while showContacts runs at once, so the list
        // first appears before its index data. The Japanese callback only stores entries and
        // positions. The other one also hands sectionIndexer to the list view.
        if (ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
            BuildIndexTask task = new BuildIndexTask();
            task.callback = new BuildIndexTask.BuildIndexCallback() {

                @Override
                public void onResult(Index result) {
                    // A null result or a null index map leaves the earlier maps in place.
                    if (result != null && result.indexMap != null) {
                        indexMap = result.indexMap;
                        indexMemberMap = result.memberIndexMap;
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page(contacts, 0, 0));
        } else {
            LoadContactsTask task = new LoadContactsTask();
            task.callback = new LoadContactsTask.LoadContactsCallback() {

                @Override
                public void onResult(Index result) {
                    if (result != null && result.indexMap != null) {
                        indexMap = result.indexMap;
                        // The indexer is attached and a layout pass requested only when the list
                        // view exists.
                        if (indexMap != null && listView != null) {
                            listView.setStateListener(sectionIndexer);
                            listView.requestLayout();
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Page(contacts, 0, 0));
        }

        showContacts();
    }

    @Override
    public final boolean isSearchLayoutVisible() {
        // Before onCreateView there is no layout, so the search area counts as hidden. Only
        // VISIBLE counts as shown; INVISIBLE and GONE both return false.
        if (rootView == null) {
            return false;
        }
        RelativeLayout searchLayout = (RelativeLayout) rootView.findViewById(R.id.searchLayout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onLoadFinished(Loader<Map<String, Object>> loader,
            Map<String, Object> dataList) {
    }

    @Override
    public final void onLoaderReset(Loader<Map<String, Object>> loader) {
    }

    @Override
    public final Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Checks contacts whose id is a key of existingContactIds and unchecks all others. It adds one
     * to the inherited selectedCount per match without resetting it first, so with 3 members and a
     * count of 0 the button reads "OK(3)". okButton must already be set by onCreateView; a null
     * list changes nothing, label included.
     */
    private void markSelectedMembers(List<Contact> data) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (existingContactIds != null
                        && existingContactIds.containsKey(data.get(i).id)) {
                    data.get(i).checked = true;
                    selectedCount++;
                } else {
                    data.get(i).checked = false;
                }
            }
            okButton.setText("OK" + "(" + selectedCount + ")");
        }
    }

    // Filters the loaded contacts by the keyword and shows the result
    private void search(String keyword) {
        // A non-empty keyword hides the section indexer while the filtered results show.
        if (!TextUtils.isEmpty(keyword) && listView != null) {
            listView.indexerVisible = false;
            listView.invalidate();
        }
        // Filtering uses the application's search mode and the five inherited search options.
        List<Contact> result = ContactUtils.filterContacts(contacts, keyword,
                ContactsApplication.getInstance().searchMode,
                firstSearchOption, secondSearchOption,
                thirdSearchOption, fourthSearchOption, fifthSearchOption);
        // The adapter receives the result either way, so an empty or null result replaces the
        // list; only the not-found text differs.
        if (result != null && result.size() != 0) {
            notFoundText.setVisibility(View.GONE);
            adapter.setContacts(result);
        } else {
            notFoundText.setVisibility(View.VISIBLE);
            adapter.setContacts(result);
        }
        // Scrolls back to the top for the new result.
        listView.smoothScrollToPosition(0);
    }

    /**
     * Builds both index maps for the Japanese locale. Being static, it keeps no fragment
     * reference; results reach the fragment only through callback, on the main thread in
     * onPostExecute.
     */
    static final class BuildIndexTask extends AsyncTask<Object, Void, Index> {

        interface BuildIndexCallback {

            void onResult(Index result);
        }

        BuildIndexCallback callback;

        @Override
        protected Index doInBackground(Object... params) {
            // params[0] must be a Page. With no application instance, page or contact list, the
            // task returns null and the callback receives null.
            Page page = (Page) params[0];
            if (ContactsApplication.getInstance() != null && page != null && page.contacts != null) {
                Index indexKey = new Index();
                int startJp = 0;
                int startUs = 0;

                boolean startJpFound = false;
                boolean startUsFound = false;
                if (page.contacts != null) {
                    // Scans until both a Japanese-initial and an alphabet-initial sort key have
                    // been seen, each variable holding the latest index of its kind at that point.
                    // For sort keys starting with あ, い, A, the loop stops at 2 with startJp 1 and
                    // startUs 2. Null or empty sort keys match neither kind.
                    for (int i = 0; i < page.contacts.size(); i++) {
                        if (page.contacts != null && page.contacts.get(i).sortKey != null
                                && !TextUtils.isEmpty(page.contacts.get(i).sortKey)
                                && ContactUtils.isJapaneseChar(
                                        page.contacts.get(i).sortKey.charAt(0))) {
                            startJp = i;
                            startJpFound = true;
                        }
                        if (page.contacts != null && page.contacts.get(i).sortKey != null
                                && !TextUtils.isEmpty(page.contacts.get(i).sortKey)
                                && ContactUtils.isAlphabet(
                                        page.contacts.get(i).sortKey.charAt(0))) {
                            startUs = i;
                            startUsFound = true;
                        }
                        if (startJpFound && startUsFound) {
                            break;
                        }
                    }
                }
                // Passes startJp + 1 and startUs - (startJp + 1) as sizes; in the example above
                // these are 2 and 0. If neither kind is found, both starts stay 0, giving 1 and
                // -1.
                indexKey.indexMap = ContactUtils.createIndexMapWithSizes(ContactsApplication.getInstance(),
                        page.contacts,
                        startJp + 1,
                        startUs - (startJp + 1));
                // The second map is built from the whole list, independently of the scan.
                indexKey.memberIndexMap = ContactUtils.createExtraIndexMap(ContactsApplication.getInstance(),
                        page.contacts);
                return indexKey;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Index result) {
            // Without a callback the result is dropped.
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * As an inner task, it reads the fragment's existingContactIds, groupId and account fields and
     * calls getActivity while running in the background.
     */
    final class SaveMembersTask extends AsyncTask<List<Contact>, Void, Void> {

        /**
         * Weak hold on the activity so a pending task does not keep it reachable; every use goes
         * through get().
         */
        private WeakReference<Context> contextRef;

        private ProgressDialog progressDialog;

        /**
         * Set by doInBackground when applyBatch throws and read by onPostExecute on the main
         * thread; AsyncTask orders these two steps.
         */
        private boolean failed = false;

        SaveMembersTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            Context context = contextRef.get();

            // Spinner with the app's dialog style, shown for the whole save and dismissed in
            // onPostExecute.
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.show();
        }

        @Override
        @SafeVarargs
        protected final Void doInBackground(List<Contact>... params) {

            // A null list skips the batch entirely, and onPostExecute then reloads and finishes as
            // on success.
            List<Contact> data = params[0];
            if (data != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < data.size(); i++) {
                    // There are four cases per contact. Checked and not yet a member inserts a
                    // membership row, and a member now unchecked deletes its row. Checked members
                    // and unchecked non-members produce no operation. For example, with
                    // existingContactIds {5=42}, unchecking contact 5 deletes Data row 42 and
                    // checking contact 7 inserts a row for it.
                    if (data.get(i).checked && (existingContactIds == null
                            || !existingContactIds.containsKey(data.get(i).id))) {
                        // Defaults to the contact's own raw contact. When the contact has more
                        // than one raw contact, the one in this group's account is used instead.
                        // If several match, the last one wins, and if none match, the default
                        // stays.
                        long rawContactId = data.get(i).rawContactId;
                        List<ContactRow> contactRows = ContactUtils.getRawContactAccounts(getActivity(),
                                data.get(i).id);
                        if (contactRows.size() > 1) {
                            for (int j = 0; j < contactRows.size(); j++) {
                                ContactRow contactRow = contactRows.get(j);
                                if (contactRow != null && contactRow.accountType != null
                                        && contactRow.accountName != null
                                        && contactRow.accountType.equals(accountType)
                                        && contactRow.accountName.equals(accountName)) {
                                    rawContactId = contactRow.rawContactId;
                                }
                            }
                        }
                        // Links the chosen raw contact to the group, with the group id written as
                        // a string value of GROUP_ROW_ID.
                        ops.add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI)
                                .withValue(Data.MIMETYPE,
                                        GroupMembership.CONTENT_ITEM_TYPE)
                                .withValue(GroupMembership.RAW_CONTACT_ID,
                                        rawContactId)
                                .withValue(GroupMembership.GROUP_ROW_ID,
                                        String.valueOf(groupId))
                                .build());
                    } else if (existingContactIds != null
                            && existingContactIds.containsKey(data.get(i).id)
                            && !data.get(i).checked) {
                        // Deletes by the Data row _id stored as the map value, not by raw contact
                        // and group.
                        ops.add(ContentProviderOperation
                                .newDelete(Data.CONTENT_URI)
                                .withSelection("_id = ?",
                                        new String[] {
                                            String.valueOf(existingContactIds.get(data.get(i).id))
                                        }).build());
                    }
                }
                // All inserts and deletes go in one batch, even when the list is empty. If the
                // batch throws, the failure is reported and onPostExecute keeps the screen open.
                try {
                    contextRef.get().getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                    ContactUtils.reportError();
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The context is held weakly. If it has been collected, nothing here runs. Otherwise
            // contacts are reloaded before the activity finishes, unless the batch failed.
            Context context = contextRef.get();
            if (context != null) {
                if (failed) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                // On success the app's contact data is refreshed before the dialog is dismissed
                // and the activity finished; the finish step needs the context to be an Activity.
                ContactUtils.reloadContacts(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Builds only indexMap, by buildIndexMap over the whole list; memberIndexMap stays unset. Used
     * outside the Japanese locale, it delivers its result on the main thread through callback.
     */
    public static final class LoadContactsTask extends AsyncTask<Page, Void, Index> {

        interface LoadContactsCallback {

            void onResult(Index result);
        }

        LoadContactsCallback callback;

        @Override
        protected Index doInBackground(Page... params) {
            // Returns null, which is passed to the callback, when the application, page or contact
            // list is missing.
            if (ContactsApplication.getInstance() != null && params[0] != null
                    && params[0].contacts != null) {
                Index indexKey = new Index();
                indexKey.indexMap = ContactUtils.buildIndexMap(ContactsApplication.getInstance(),
                        params[0].contacts);
                return indexKey;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Index result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
