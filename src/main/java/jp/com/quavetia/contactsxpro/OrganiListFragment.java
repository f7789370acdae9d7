/*
 * Shows the contacts grouped by company as a searchable list with a fast-scroll index, and opens a
 * member screen when a company row is tapped. onActivityCreated starts ContactLoader;
 * onLoadFinished takes the map's "DATA" list into the fields and the adapter, hides the progress
 * bar, then runs KanaIndexTask or SectionIndexTask off the UI thread. Those tasks build
 * section-to-row maps, which arrive later in sectionPositions and sectionOffsets and are read by
 * the adapter's indexer methods. Typing a keyword filters the loaded list into a new list for the
 * adapter and marks each match range on the shared ContactEntry objects; clearing it restores the
 * full list. Keyword filtering waits until the progress bar is gone, so it only applies after the
 * first load.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.common.view.IndexableListView;
import jp.com.quavetia.contactsxpro.loader.ContactLoader;
import jp.com.quavetia.contactsxpro.loader.BaseMapLoader.DataQuery;
import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.ContactEntry;
import jp.com.quavetia.contactsxpro.model.GroupIndex;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.util.GestureHandler;
import jp.com.quavetia.contactsxpro.util.KanaCharMatcher;

/**
 * List fragment that is its own loader callback and row click listener. The list view is an
 * IndexableListView, so the adapter's section lookups drive its index strip.
 */
public final class OrganiListFragment extends EmptyListFragment implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Host activity cast to StateListener in attachCallback, or null if the host does not
     * implement it; passed to indexableList after each load and when the keyword is cleared.
     */
    private GestureHandler.StateListener callback;
    private View rootView = null;
    private LinearLayout progressLayout = null;
    private TextView notFoundText = null;
    private ContactsApplication app = null;

    private int textColor = 0x00000000;
    private int fontSize = 0;

    /**
     * Count text size, derived in onCreateView as round(fontSize * 0.66); for the default 18 that
     * is round(11.88) = 12.
     */
    private long smallFontSize = 0;
    private boolean dividerEnabled = true;
    private int dividerColor = 0x00000000;

    private ContactLoader loader = null;
    /**
     * Full list from the last load. Filtering builds a separate list for the adapter but writes
     * matchStart/matchEnd into these same entries.
     */
    private List<ContactEntry> contacts = null;
    /**
     * Maps an index letter to the first row of that section. Set on the UI thread by a task
     * listener, so it stays null until the first task finishes and getPositionForSection returns
     * -1 until then.
     */
    Map<String, Integer> sectionPositions = null;
    /**
     * Only filled on the Japanese-locale path (KanaIndexTask); otherwise it keeps its previous
     * value or null.
     */
    Map<String, Integer> sectionOffsets = null;

    private ContactAdapter adapter;
    private IndexableListView indexableList;

    private AutoCompleteTextView keywordInput = null;
    /**
     * Last non-empty keyword seen by the text watcher, reset to "" when the field empties; the
     * search button filters with this value, not the live text.
     */
    private String currentKeyword = "";
    /**
     * Preference value; only "1" makes getView set row padding that depends on the indexer's
     * visibility.
     */
    private String indexerPosition = null;

    private int padding = 0;
    /**
     * Row left padding used when the indexer is visible; stays 0 when indexerSize is not "0", "1"
     * or "2".
     */
    private int leftPadding=0;

    public OrganiListFragment() {
    }

    public static OrganiListFragment newInstance() {
        return new OrganiListFragment();
    }

    private SharedPreferences prefs;

    /**
     * Creates the adapter over an empty list so the list has an adapter before the loader delivers
     * data. indexerSize maps "0" to 35dp, "1" (the default) to 45dp and "2" to 55dp of left
     * padding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (ContactsApplication) getActivity().getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        contacts = new ArrayList<ContactEntry>();
        adapter = new ContactAdapter(getActivity().getApplicationContext(), contacts);

        padding = ContactUtils.dpToPx(getActivity(), 10);

        String indexerSize = prefs.getString("indexerSize", "1");
        if ("0".equals(indexerSize)) {
            leftPadding = ContactUtils.dpToPx(getActivity(), 35);
        } else if ("1".equals(indexerSize)) {
            leftPadding = ContactUtils.dpToPx(getActivity(), 45);
        } else if ("2".equals(indexerSize)) {
            leftPadding = ContactUtils.dpToPx(getActivity(), 55);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.organi_list, container, false);
        if (AppConstants.debugEnabled) {
            rootView.findViewById(R.id.baseLayout);
            rootView.findViewById(android.R.id.list);
            if ("2".equals(app.getThemeType())) {
                getActivity();
            } else {
                getActivity();
            }
        }
        // Font size preference, default 18; smallFontSize is derived from it right after.
        fontSize = prefs.getInt("fontsize", 18);
        smallFontSize = Math.round(fontSize * 0.66);
        indexerPosition = prefs.getString("indexerPosition", "0");
        // Only theme "2" takes text and divider colours from preferences; every other theme uses
        // black for both.
        if ("2".equals(app.getThemeType())) {
            textColor = prefs.getInt("key_test_color2", Color.WHITE);
            dividerEnabled = prefs.getBoolean("key_test_color5_enabled", true);
            dividerColor = prefs.getInt("key_test_color5", 0x69f7f3f3);
        } else {
            textColor = Color.BLACK;
            dividerColor = Color.BLACK;
        }
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.baseLayout);
        if ("0".equals(app.getThemeType())) {
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if ("1".equals(app.getThemeType())) {
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if ("2".equals(app.getThemeType())) {
            layout.setBackgroundColor(app.backgroundColor);
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
        progressLayout = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
        if ("2".equals(app.getThemeType())) {
            notFoundText.setTextColor(textColor);
        } else {
            notFoundText.setTextColor(Color.BLACK);
        }
        keywordInput = (AutoCompleteTextView) rootView.findViewById(R.id.keyword);
        // Completion suggestions start after one typed character.
        keywordInput.setThreshold(1);

        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Text set by picking a suggestion is skipped, so currentKeyword keeps its earlier
                // value in that case.
                if (keywordInput.isPerformingCompletion()) {
                    return;
                }

                String key = keywordInput.getText().toString();
                // Acts only when the text differs from the last stored keyword, so repeated events
                // with the same text do nothing.
                if (!currentKeyword.equals(key)) {
                    if (!"".equals(key)) {
                        currentKeyword = key;
                        // While the progress bar still shows, the loader has not finished; the
                        // keyword is stored but not applied, and the search button can apply it
                        // later.
                        if (progressLayout != null && progressLayout.getVisibility() != View.GONE) {
                            // 初回起動時はここへ来る

                        } else {
                            // 通常時はここへ来る
                            onKeywordUpdate(keywordInput, currentKeyword);
                        }
                    } else {
                        // 文字数カウントが0文字になった場合
                        if (indexableList != null) {
                            // Reattaches the host listener and redraws. indexerVisible, which
                            // onKeywordUpdate sets to false, is not set back here.
                            indexableList.setStateListener(callback);
                            indexableList.invalidate();
                        }
                        currentKeyword = "";

                        // Zeroing each range makes getView draw plain names again, since it only
                        // highlights when matchEnd > 0.
                        if (contacts != null) {
                            for (int i = 0; i < contacts.size(); i++) {
                                ContactEntry contact = contacts.get(i);
                                contact.matchStart = 0;
                                contact.matchEnd = 0;
                            }
                        }
                        adapter.setContacts(contacts);
                        notFoundText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // 他に処理なし
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 他に処理なし
            }
        });

        // Clearing the field fires afterTextChanged, which restores the full list; the loop here
        // also resets every match range.
        ImageView del = (ImageView) rootView.findViewById(R.id.delete);
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                keywordInput.setText("");
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        ContactEntry contact = contacts.get(i);
                        contact.matchStart = 0;
                        contact.matchEnd = 0;
                    }
                }
            }
        });

        // Reruns the filter with the stored keyword, for example a keyword typed before the first
        // load finished.
        ImageView ib = (ImageView) rootView.findViewById(R.id.searchButton);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                onKeywordUpdate(keywordInput, currentKeyword);
            }
        });

        return rootView;
    }

    /**
     * Shows the progress bar until onLoadFinished hides it. Loader id 0 is the only loader; an
     * IllegalStateException from initLoader is only printed, leaving the progress bar visible.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressLayout.setVisibility(View.VISIBLE);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        indexableList = (IndexableListView) rootView.findViewById(android.R.id.list);

        try {
            getLoaderManager().initLoader(0, null, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the loader so onLoadFinished can ignore results delivered after a reset.
     */
    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        loader = new ContactLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Expects a map with "DATA" as a List<ContactEntry>; on the Japanese path it also needs
     * Integer "J_LIST_SIZE" and "O_LIST_SIZE". A null map or a reset loader changes nothing. The
     * index maps are built asynchronously, so the list is shown before its index works.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object obj) {
        Map<String, Object> map = (Map<String, Object>) obj;
        // Don't bother with the result if the loader is being reset.
        if ((this.loader != null && this.loader.isReset()) || map == null) {
            return;
        }
        // Give the data to the adapter
        contacts = (List<ContactEntry>) map.get("DATA");
        List<ContactEntry> loaded = contacts;
        if (adapter != null) {
            adapter.setContacts(loaded);
        }

        // An empty or null list shows the "no organisations" text instead of the plain not-found
        // text used by searching.
        if (loaded == null || loaded.size() == 0) {
            notFoundText.setText(getString(R.string.notFoundOrganiText));
            notFoundText.setVisibility(View.VISIBLE);
        } else {
            notFoundText.setVisibility(View.GONE);
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }

        if (ContactUtils.isJapaneseLocale(app.indexLanguage)) {
            GroupIndex arg = new GroupIndex();
            // Both sizes are added together in KanaIndexTask, so both must be present in the map;
            // a null would fail there while unboxing.
            arg.japaneseListSize = (Integer)map.get("J_LIST_SIZE");
            arg.otherListSize = (Integer)map.get("O_LIST_SIZE");
            arg.contacts = contacts;

            // インデックス用マッピングテーブルを作成（これが重い！）
            KanaIndexTask task = new KanaIndexTask();
            task.listener = new KanaIndexTask.ResultListener() {
                @Override
                public void onResult(GroupIndex result) {

                    if (result != null) {
                        sectionPositions = result.sectionPositions;
                        sectionOffsets = result.sectionOffsets;
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        } else {
            GroupIndex arg = new GroupIndex();
            arg.contacts = contacts;

            // インデックス用マッピングテーブルを作成（これが重い！）
            SectionIndexTask task = new SectionIndexTask();
            task.listener = new SectionIndexTask.ResultListener() {
                @Override
                public void onResult(GroupIndex result) {

                    if (result != null) {
                        sectionPositions = result.sectionPositions;
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg);
        }

        // Hands the host listener to the list again after each load, then requests layout so the
        // index strip is measured with the new data.
        indexableList.setStateListener(callback);

        indexableList.requestLayout();
    }

    /**
     * Keeps its own contacts reference, and getCount, getItem and getView read only that, so
     * setContacts swaps the shown list without changing ArrayAdapter's internal list.
     */
    public final class ContactAdapter extends ArrayAdapter<ContactEntry> implements SectionPositionIndexer {

        public List<ContactEntry> contacts;

        final class ViewHolder {
            TextView nameView;
            TextView countView;
        }

        /**
         * Letters of the index strip, one section per character; with the default "#" there is a
         * single section.
         */
        public String sectionLetters = "#";
        /**
         * Read by sectionToPosition; while it is "" that method always returns -1.
         */
        public String indexerLetters = "";
        /**
         * One character per list position, read by positionToSection and set only through
         * setSections.
         */
        private String sortKeys = "";
        TypedValue selectableBackground = new TypedValue();
        private Drawable itemBackground = null;
        private LinkedHashMap<String, Integer> sectionMap = null;

        @Override
        public ContactEntry getItem(int position) {
            return getContact(position);
        }

        public void setSections(LinkedHashMap<String, Integer> sections,
                String sortKeys) {
            this.sectionMap = sections;
            this.sortKeys = sortKeys;
        }

        @Override
        public int getCount() {
            if (contacts == null) {
                return 0;
            } else {
                return contacts.size();
            }
        }

        /**
         * Looks up the section's letter in sectionPositions; for sectionLetters "#AB", section 1
         * becomes "A". charAt requires 0 <= section < sectionLetters.length(). It can return -99
         * for kana headers that KanaIndexTask found no row for.
         */
        @Override
        public int getPositionForSection(int section) {
            String curr = String.valueOf(sectionLetters.charAt(section));
            if (sectionPositions != null && sectionPositions.containsKey(curr)) {
                return sectionPositions.get(curr);
            }
            return -1;
        }

        /**
         * Maps a row to a section by the sortKeys character at that row and sectionMap; any
         * out-of-range position or unknown character gives -1.
         */
        @Override
        public int positionToSection(int position) {
            if (sortKeys.length() > position && position >= 0) {
                String curr = String.valueOf(sortKeys.charAt(position));
                if (sectionMap != null && sectionMap.containsKey(curr)) {
                    return sectionMap.get(curr);
                } else {
                    return -1;
                }
            }
            return -1;
        }

        /**
         * Like getPositionForSection, but through indexerLetters and sectionOffsets; only the
         * upper bound is checked, so section must not be negative.
         */
        @Override
        public int sectionToPosition(int section) {
            if (indexerLetters.length() > section) {
                String curr = String.valueOf(indexerLetters.charAt(section));
                if (sectionOffsets != null && sectionOffsets.containsKey(curr)) {
                    return sectionOffsets.get(curr);
                } else {
                    return -1;
                }
            }
            return -1;
        }

        /**
         * Every row reports section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            String[] sections = new String[sectionLetters.length()];
            for (int i = 0; i < sectionLetters.length(); i++) {
                sections[i] = String.valueOf(sectionLetters.charAt(i));
            }
            return sections;
        }

        /**
         * Resolves selectableItemBackground from the activity theme, so the fragment must already
         * be attached when the adapter is built.
         */
        public ContactAdapter(Context context, List<ContactEntry> contacts) {
            super(context,
                    android.R.layout.simple_list_item_1, contacts);
            this.contacts = contacts;
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, false);
        }

        /**
         * Returns null instead of throwing for a null list or an out-of-range position.
         */
        private ContactEntry getContact(int pos) {

            if (contacts != null) {
                try {
                    return contacts.get(pos);
                } catch (IndexOutOfBoundsException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        public void setContacts(List<ContactEntry> contacts){
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        /**
         * Reuses row views through ViewHolder. Font size and colours are applied only when a row
         * is inflated, so recycled rows keep the values from when they were created.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.item12, null);

                holder = new ViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.nameView.setTextSize(fontSize);
                holder.nameView.setTextColor(textColor);
                ContactUtils.setTransitionName(holder.nameView, getString(R.string.trans_name5));
                holder.countView = (TextView) view.findViewById(R.id.count);
                holder.countView.setTextSize(smallFontSize);
                holder.countView.setTextColor(textColor);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            // Only for indexerPosition "1": rows get the wider left padding while the indexer is
            // visible; otherwise padding is not touched.
            if ("1".equals(indexerPosition)) {
                if (indexableList != null && indexableList.indexerVisible) {
                    view.setPadding(leftPadding, padding, padding, padding);
                } else {
                    view.setPadding(padding, padding, padding, padding);
                }
            }

            ContactEntry contact = getContact(index);

            // matchStart/matchEnd were computed on the normalized company text in onKeywordUpdate
            // and are applied here to the raw text, so the span covers the same offsets; setSpan
            // needs matchEnd <= company.length().
            if (contact.matchEnd > 0) {
                Spannable sb = new SpannableString(contact.company);

                //文字列の装飾を指定
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                sb.setSpan(bss, contact.matchStart, contact.matchEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Theme "0" and "1" use fixed text styles; every other theme colours the match
                // with the theme colour from ContactUtils.
                if("0".equals(app.getThemeType())){
                    sb.setSpan(new TextAppearanceSpan(getActivity(),R.style.MyTextAppearance),
                            contact.matchStart, contact.matchEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else if("1".equals(app.getThemeType())){
                    sb.setSpan(new TextAppearanceSpan(getActivity(),R.style.MyTextAppearancePink),
                            contact.matchStart, contact.matchEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    TextAppearanceSpan ws = new TextAppearanceSpan(
                            null, 0, 0, ContactUtils.toColorStateList(ContactUtils.getThemeColor(getActivity())), null);
                    sb.setSpan(ws, contact.matchStart, contact.matchEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.nameView.setText(sb);
            } else {
                holder.nameView.setText(contact.company);
            }

            // Shows how many member contacts the company has, for example "(3)"; with a null
            // member list the count view keeps its old text.
            if (contact.contacts != null) {
                holder.countView.setText("(" + contact.contacts.size() + ")");
            }

            return view;
        }
    }

    /**
     * Reads from adapter.contacts, the filtered list on screen, so i matches the tapped row even
     * during a search. Member details are queried on the UI thread before the activity starts,
     * with the name view as the shared transition element.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ContactEntry contact = adapter.contacts.get(i);

        ArrayList<Contact2> list = loadContactDetails(contact.contacts);

        Intent intent = new Intent(getActivity(), OrganiListMemberActivity.class);
        intent.putExtra("NAME_BEAN_LIST", list);
        intent.putExtra("COMPANY_NAME", contact.company);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                view.findViewById(R.id.name), getString(R.string.trans_name5));
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    /**
     * Builds "(lookup=? OR lookup=?) AND mimetype=?" for two contacts, with args [key0, key1,
     * StructuredName item type], so only name rows come back. It expects at least one contact,
     * because the closing bracket and mimetype clause are added only at the last entry.
     */
    private ArrayList<Contact2> loadContactDetails(ArrayList<Contact2> contacts) {
        String selection = null;
        String[] selectionArgs = null;

        {
            String q = "";
            String[] args = new String[(contacts.size()) + 1];
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int i = 0; i < contacts.size();i++){
                if (i != contacts.size() - 1){
                    sb.append(ContactsContract.Data.LOOKUP_KEY + "=? OR ");
                    args[i] = String.valueOf(contacts.get(i).lookupKey);
                } else {
                    sb.append(ContactsContract.Data.LOOKUP_KEY +
                            "=?) AND " + ContactsContract.Data.MIMETYPE + "=?");
                    args[i] = String.valueOf(contacts.get(i).lookupKey);
                    args[i + 1] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                }
            }
            q = sb.toString();
            selection = q;
            selectionArgs = args;
        }

        Map<String, Contact2> contacts2Map = new HashMap<String, Contact2>();

        Uri contentUri = DataQuery.DATA_URI;
        // For StructuredName rows, data1 is the display name, data7 the phonetic given name and
        // data9 the phonetic family name; the code reads columns 3 and 2 in that order.
        Cursor cursor =
                getActivity().getContentResolver().query(contentUri,
                        new String[]{"_id", "lookup", "data7", "data9", "data1", "photo_thumb_uri"},
                        selection, selectionArgs,
                        null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String lookupKey = cursor.getString(1);
                    String familyName = ContactUtils.normalizeForSearch(cursor.getString(3));
                    String givenName = ContactUtils.normalizeForSearch(cursor.getString(2));
                    String displayName = cursor.getString(4);
                    String photoUriString = cursor.getString(5);
                    Uri lookupUri = ContactsContract.Contacts.getLookupUri(id,
                            lookupKey);

                    Contact2 ci = new Contact2();
                    ci.displayName = displayName;
                    ci.phoneticFamilyName = familyName;
                    ci.phoneticGivenName = givenName;
                    ci.photoThumbUri = photoUriString;
                    if (lookupUri != null) {
                        ci.contactUri = lookupUri.toString();
                    }

                    // Keyed by lookup key; if several name rows share a key, the last one read
                    // wins.
                    contacts2Map.put(lookupKey, ci);
                }
            } finally {
                cursor.close();
            }
        }

        // Copies the queried fields into the passed Contact2 objects in place and returns the same
        // list; contacts with no matching row keep their previous values.
        for (int i = 0;i < contacts.size();i++){
            Contact2 ci = contacts2Map.get(contacts.get(i).lookupKey);
            if (ci != null) {
                contacts.get(i).displayName = ci.displayName;
                contacts.get(i).phoneticFamilyName = ci.phoneticFamilyName;
                contacts.get(i).phoneticGivenName = ci.phoneticGivenName;
                contacts.get(i).contactUri = ci.contactUri;
                contacts.get(i).photoThumbUri = ci.photoThumbUri;
            }
        }

        return contacts;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only one of the two onAttach overloads binds the callback, chosen by isLegacyApi, so it
        // is not bound twice.
        if(ContactUtils.isLegacyApi()) {
            attachCallback(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(! ContactUtils.isLegacyApi()){
            attachCallback(context);
        }
    }

    /**
     * A host that does not implement StateListener is ignored, and callback keeps its previous
     * value.
     */
    private void attachCallback(Context context) {
        try {
            callback = (GestureHandler.StateListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    /**
     * A non-empty key hides the indexer. Each entry matches when the normalized key is a substring
     * of its normalized company name; the range is stored on the entry and non-matches are reset
     * to 0. Matches are then sorted by matchEnd.
     */
    private void onKeywordUpdate(View v, String key) {
        if (!TextUtils.isEmpty(key)) {
            if (indexableList != null) {
                indexableList.indexerVisible = false;
                indexableList.invalidate();
            }
        }

        List<ContactEntry> contacts = null;

        contacts = this.contacts;
        if (contacts == null) {
            contacts = null;
        } else {
            List<ContactEntry> matched = new ArrayList<ContactEntry>();
            String normalizedKeyword = ContactUtils.normalizeForSearch(key);
            for (int i = 0; i < contacts.size(); i++) {
                // 検索時は会社名で照合
                int matchStart = ContactUtils.normalizeForSearch(contacts.get(i).company).indexOf(normalizedKeyword);
                if (contacts == null || matchStart < 0) {
                    // 一致しない場合はここに来る
                    ContactEntry contact = contacts.get(i);
                    contact.matchStart = 0;
                    contact.matchEnd = 0;
                } else {
                    // 一致した場合はここに来る
                    ContactEntry contact = contacts.get(i);
                    contact.matchStart = matchStart;
                    contact.matchEnd = matchStart + normalizedKeyword.length();
                    // マッチしたもののみ追加
                    matched.add(contact);
                }
            }
            // マッチした位置の昇順にソートする。
            Collections.sort(matched, new Comparator<ContactEntry>() {

                @Override
                public int compare(ContactEntry lhs, ContactEntry rhs) {
                    // Orders by match end only. Collections.sort is stable, so ties keep load
                    // order: for key "ab", "abc" (end 2) comes before "xab" (end 3).
                    if (lhs.matchEnd < rhs.matchEnd) {
                        return -1;
                    } else if (lhs.matchEnd > rhs.matchEnd) {
                        return 1;
                    }
                    return 0;
                }

            });

            contacts = matched;
        }

        // With no match the adapter gets the empty matched list and the not-found text is shown.
        if (contacts == null || contacts.size() == 0) {
            notFoundText.setText(getString(R.string.notFoundText));
            notFoundText.setVisibility(View.VISIBLE);
            adapter.setContacts(contacts);

        } else {
            notFoundText.setVisibility(View.GONE);
            adapter.setContacts(contacts);
        }

        // indexableList is set in onActivityCreated, so this must run after it.
        indexableList.smoothScrollToPosition(0);
    }

    /**
     * Static, so it holds no fragment reference itself; only the listener does. Builds three
     * things in order: header rows, per-character offsets, then filler values for headers with no
     * row. onPostExecute delivers the result on the UI thread.
     */
    static final class KanaIndexTask extends AsyncTask<GroupIndex, Void, GroupIndex> {

        interface ResultListener {
            void onResult(GroupIndex index);
        }

        public ResultListener listener;

        @Override
        protected GroupIndex doInBackground(GroupIndex... params) {

            if(ContactsApplication.getInstance() == null) {
                return null;
            }

            GroupIndex args = params[0];
            if(args == null) {
                return null;
            }

            Integer jListSize = args.japaneseListSize;
            Integer oListSize = args.otherListSize;
            // Unlike SectionIndexTask there is no null check here, so args.contacts must be
            // non-null.
            List<ContactEntry> contacts = args.contacts;

            // インデックス用マッピングテーブル（行頭の頭文字だけ）を作成する
            {
                Map<String, Integer> sectionPositions = new HashMap<String, Integer>();
                for(int i = 0; i < contacts.size(); i++) {
                    ContactEntry contact = contacts.get(i);
                    if (TextUtils.isEmpty(contact.sortKey)) {
                        continue;
                    }
                    // j stops at 10, so only the first ten header characters are tried; 他 and 英
                    // are set later from the list sizes. An entry counts only if its first
                    // character is itself one of those header characters. Rows are scanned in
                    // ascending order, so each header keeps the first row that KanaCharMatcher
                    // pairs with it.
                    for(int j = 0; j < 10; j++) {
                        char first = contact.sortKey.charAt(0);
                        String currentChar = String.valueOf(first);
                        char compareChar = "あかさたなはまやらわ他英".charAt(j);
                        if(sectionPositions.containsKey(currentChar)) {
                            continue;
                        }
                        if (sectionPositions.containsKey(String.valueOf(compareChar))) {
                            continue;
                        }
                        if ("あかさたなはまやらわ他英".indexOf(currentChar) == -1) {
                            continue;
                        }
                        if (KanaCharMatcher.matches(ContactsApplication.getInstance(), first, compareChar)) {
                            sectionPositions.put(String.valueOf(compareChar), i);
                        }
                    }
                }
                args.sectionPositions = sectionPositions;
            }

            // インデックス用マッピングテーブル（音列の頭文字だけ）を作成する
            {
                Map<String, Integer> sectionOffsets = new HashMap<String, Integer>();
                for(int i = 0; i < contacts.size(); i++) {
                    ContactEntry contact = contacts.get(i);
                    if (TextUtils.isEmpty(contact.sortKey)) {
                        continue;
                    }

                    // 音の先頭文字の50音グルーピング用処理
                    for(int j = 0; j < AppConstants.kanaRows.length; j++) {
                        char first = contact.sortKey.charAt(0);
                        String currentChar = String.valueOf(first);
                        for(int k = 0; k < AppConstants.kanaRows[j].length(); k++) {
                            char compareChar = AppConstants.kanaRows[j].charAt(k);
                            if(sectionOffsets.containsKey(String.valueOf(first))) {
                                continue;
                            }
                            if (sectionOffsets.containsKey(String.valueOf(compareChar))) {
                                continue;
                            }
                            if (AppConstants.kanaRows[j].indexOf(currentChar) == -1) {
                                continue;
                            }
                            if (KanaCharMatcher.matches(ContactsApplication.getInstance(), first, compareChar)) {
                                sectionOffsets.put(String.valueOf(compareChar), i);
                            }
                        }
                    }
                }

                args.sectionOffsets = sectionOffsets;
            }

            // インデックス用マップの例外処理
            {
                Map<String, Integer> sectionPositions = args.sectionPositions;

                // 例外処理：見つからなかったものを埋める（ヘボイ処理）
                for (int i = 0; i < 10; i++) {
                    String currentChar = String.valueOf("あかさたなはまやらわ他英".charAt(i));

                    if(!sectionPositions.containsKey(currentChar)) {
                        sectionPositions.put(currentChar, -99);
                    }
                }

                // 例外処理
                sectionPositions.put("他", jListSize);
                sectionPositions.put("英", jListSize+oListSize);
            }

            return args;
        }

        @Override
        protected void onPostExecute(GroupIndex result) {
            if(listener != null) {
                listener.onResult(result);
            }
        }
    }
    /**
     * Alphabet version of the index. It compares against A–Z only (j from 1 to 26), and only for
     * entries whose first character is one of "#A…Z" itself; "#" is always row 0. With null
     * contacts or no application instance it returns args unchanged, so the listener gets whatever
     * sectionPositions the GroupIndex already held.
     */
    static final class SectionIndexTask extends AsyncTask<GroupIndex, Void, GroupIndex> {

        interface ResultListener {
            void onResult(GroupIndex index);
        }

        public ResultListener listener;

        @Override
        protected GroupIndex doInBackground(GroupIndex... params) {

            GroupIndex args = params[0];
            if(args == null) {
                return null;
            }
            List<ContactEntry> contacts = args.contacts;
            if(contacts == null || ContactsApplication.getInstance() == null) {
                return args;
            }

            // 先頭文字だけのインデックス用のマッピングテーブルを作成する
            Map<String, Integer> sectionPositions = new HashMap<String, Integer>();
            for (int i = 0; i < contacts.size(); i++) {
                ContactEntry contact = contacts.get(i);
                if (TextUtils.isEmpty(contact.sortKey)) {
                    continue;
                }
                for (int j = 1; j < 27; j++) {
                    char first = contact.sortKey.charAt(0);
                    String currentChar = String.valueOf(first);
                    char compareChar = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(j);
                    if(sectionPositions.containsKey(currentChar)) {
                        continue;
                    }
                    if (sectionPositions.containsKey(String.valueOf(compareChar))) {
                        continue;
                    }
                    if ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(currentChar) == -1) {
                        continue;
                    }
                    if (KanaCharMatcher.matches(ContactsApplication.getInstance(), first, compareChar)) {
                        sectionPositions.put(String.valueOf(compareChar), i);
                    }
                }
            }
            sectionPositions.put("#", 0);
            // 生成完了、引数オブジェクトへセット
            args.sectionPositions = sectionPositions;

            return args;
        }

        @Override
        protected void onPostExecute(GroupIndex result) {
            if(listener != null) {
                listener.onResult(result);
            }
        }
    }
}
