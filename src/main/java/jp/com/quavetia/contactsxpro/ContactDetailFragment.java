/*
 * Shows one contact's details under a collapsing header and in a RecyclerView list, and lets the
 * user act on or edit each entry. The factory methods put the contact URI and flags into
 * arguments, which onCreateView reads. onActivityCreated then starts loader 0, whose map reaches
 * onLoadFinished; that fills the header, rebuilds the shared items list and hands it to
 * ContactAdapter. A ContentObserver registered in onCreate restarts the same loader when contacts
 * change, and onDestroy unregisters it. Row taps, long presses and menu items open intents or
 * dialogs for each item type, and picker results come back through onActivityResult to store a
 * ringtone or photo.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.loader.ContactDetailLoader;
import jp.com.quavetia.contactsxpro.loader.BaseMapLoader.ContactsQuery;
import jp.com.quavetia.contactsxpro.model.AddressEntry;
import jp.com.quavetia.contactsxpro.model.AddressInfo;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.CallStats;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.model.EmailEntry;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.ImEntry;
import jp.com.quavetia.contactsxpro.model.NameEntry;
import jp.com.quavetia.contactsxpro.model.Note;
import jp.com.quavetia.contactsxpro.model.PrefixEntry;
import jp.com.quavetia.contactsxpro.model.Recipient;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.view.CollapsingHeaderStyler;
import jp.com.quavetia.contactsxpro.view.CollapsingToolbarLayout;

/**
 * 連絡先詳細
 */
public final class ContactDetailFragment extends ContactEditorFragment implements
        LoaderManager.LoaderCallbacks {
    /**
     * Used by ContactViewHolder to turn a clicked row view back into its adapter position.
     */
    private RecyclerView recyclerView;
    /**
     * Default shared preferences, read in onCreate and again by the adapter on every bind for icon
     * style and colour. onDestroy sets it to null.
     */
    SharedPreferences prefs;
    /**
     * Spinner shown by onActivityCreated when no contact data came with the arguments. It is
     * hidden at the end of onLoadFinished.
     */
    private LinearLayout headerProgress;
    ImageView photoView;
    /**
     * Set in onCreateLoader. onLoadFinished uses it to drop results that arrive after the loader
     * has been reset.
     */
    private ContactDetailLoader contactLoader = null;
    protected View rootView = null;
    /**
     * Points at the primary text of the ringtone row that was bound last, so onActivityResult can
     * show a newly picked title without waiting for a reload. It stays null until that row has
     * been bound.
     */
    private TextView ringtoneText = null;
    /**
     * Created and registered in onCreate and unregistered in onDestroy; the two calls must stay
     * paired so the resolver does not keep calling into a destroyed fragment.
     */
    private ContentObserver contactObserver = null;
    /**
     * Within this class it is only cleared, in onDestroy.
     */
    boolean dataPending = false;
    /**
     * Text size read from the "fontsize" preference (default 18). TextView.setTextSize(float)
     * takes it as scaled pixels in the holder constructor and in every bind branch.
     */
    public int fontSize = 0;
    /**
     * Row text colour: the "key_test_color2" preference under theme "2", black otherwise.
     */
    public int textColor = 0;
    /**
     * Copied from the HAS_DATA argument, which only newInstanceFromContact sets to true. When
     * false, the progress spinner is shown until the first load finishes.
     */
    private boolean hasData = false;
    /**
     * Set once onLoadFinished has run; toolbar actions 9 (add) and 10 (edit) do nothing until
     * then.
     */
    boolean dataLoaded = false;
    ContactAdapter adapter = null;
    /**
     * Rows in display order: phones, emails, IMs, addresses, events, memos, websites,
     * organizations, the group list as one row, then the ringtone row. The adapter holds this same
     * list object.
     */
    private List<Object> items = null;
    /**
     * When true and the theme is "2", every divider that is shown is made one pixel high and
     * painted with overrideColor.
     */
    private boolean colorOverride = true;
    /**
     * Divider colour, replaced in onCreate only when colorOverride is enabled.
     */
    private int overrideColor = -614926;
    /**
     * Selects the placeholder image when the contact has no photo: "0", "1" and "2" each pick a
     * different drawable, and any other value leaves the photo view unchanged.
     */
    String defaultPicture = "0";
    /**
     * Starts as a resource id; onCreate replaces it with the "key_test_color7" preference or the
     * resolved integer of that resource before it is used as a background colour.
     */
    private int profileColor = R.integer.default_profile_color_gray;
    /**
     * Custom toolbar colour, used for icon tints and the header text only when toolbarColorCustom
     * is true.
     */
    private int toolbarColor = -1;
    private boolean toolbarColorCustom = false;
    /**
     * From the PROFILE_FLAG argument. In profile mode there is no star, no ringtone row, a
     * two-item options menu, and tapping a phone offers copy or share instead of calling.
     */
    boolean profileMode = false;
    /**
     * From IS_GROUP_MEMBER; when true, each finished load starts a GroupAccountCheckTask.
     */
    private boolean groupMemberMode = false;
    private String accountType = null;
    private String accountName = null;
    /**
     * Label of the ringtone kind chosen in the type dialog, written by RingtoneTypeSelector and
     * compared by RingtoneChoiceListener when OK is pressed.
     */
    String selectedRingtoneType = null;
    private CollapsingToolbarLayout collapsingToolbar = null;
    /**
     * Colour for the header title, subtitle and nickname. onCreateView sets it by theme; for an
     * unknown theme it stays 0.
     */
    private int headerColor = 0;
    private Toolbar toolbar = null;
    /**
     * Toolbar star action, kept so onLoadFinished can redraw its icon once the starred state is
     * known.
     */
    private MenuItem starMenuItem = null;
    /**
     * Assigned in onCreateView; the background colouring there works through a local variable of
     * the same name.
     */
    CoordinatorLayout baseLayout = null;

    /**
     * Loader callbacks are delivered on the main thread, so the view and adapter updates below run
     * there; the contact is stored under the "DATA" key of the loader's map.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final Map<String, Object> result = (Map<String, Object>) data;

        // && binds tighter than ||, so this returns when the loader exists and has been reset, or
        // when no map came back.
        if (contactLoader != null && contactLoader.isReset() || result == null) {
            return;
        }
        // contact is an inherited field, and every menu action and row action in this class reads
        // it.
        contact = (ContactBook) result.get("DATA");
        // Fields are copied into locals before the background task is built, so the task receives
        // the values current at this moment.
        final boolean isGroupMember = groupMemberMode;
        final ContactBook contactBook = contact;
        final String accountType = this.accountType;
        final String accountName = this.accountName;
        // Runs only for a contact opened from a group and only once a contact has loaded.
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing
        // behind them.
        if (isGroupMember && contactBook != null) {
            GroupAccountCheckTask task = new GroupAccountCheckTask(getActivity(),
                    contactBook.rawContactId, accountType, accountName);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // 写真貼り付け
        String photoUri = ContactUtils.getPhotoUri(contact);
        // A non-empty photo URI is shown directly. Otherwise defaultPicture picks the placeholder,
        // and only placeholder "2" also gets profileColor as its background.
        if (!TextUtils.isEmpty(photoUri)) {
            photoView.setImageURI(Uri.parse(photoUri));
        } else {
            if ((photoView != null) && ("0".equals(defaultPicture))) {
                photoView.setImageResource(R.drawable.ic_contact_picture_holo_light);
            } else if ((photoView != null) && ("1".equals(defaultPicture))) {
                photoView.setImageResource(R.drawable.ic_contact_picture_holo_dark);
            } else if ((photoView != null) && ("2".equals(defaultPicture))) {
                photoView.setImageResource(R.drawable.profile_man4);
                photoView.setBackgroundColor(profileColor);
            }
        }
        // Set before the list is built so that the add and edit actions become available from this
        // load on.
        dataLoaded = true;
        String furiganaName = null;
        // The subtitle joins the phonetic family and given names with no separator, and a missing
        // part counts as empty: "Yamada" and "Taro" give "YamadaTaro", and only "Taro" gives
        // "Taro". With phonetic names off the subtitle stays null.
        if (ContactUtils.isPhoneticNameEnabled(ContactsApplication.getInstance().furiganaEnabled)) {
            String familyFurigana = "";
            if (contact.phoneticFamilyName != null) {
                familyFurigana = contact.phoneticFamilyName;
            }
            String givenFurigana = "";
            if (contact.phoneticGivenName != null) {
                givenFurigana = contact.phoneticGivenName;
            }
            furiganaName = familyFurigana + givenFurigana;
        }

        // Replaces any nicknames taken from the arguments in onCreateView with the distinct ones
        // from the loaded contact.
        nicknames = distinctNicknames(contact.nicknames);

        // タイトル等
        final CollapsingToolbarLayout layout = collapsingToolbar;
        final String title = contact.displayName;
        final String nicknameText = joinNicknames();
        final int color = headerColor;
        // The styler's fields are all assigned before calculateOffsets and recalculate are called,
        // so those two calls see the new title, subtitle, nickname and colour. With no styler the
        // header text is not touched.
        if (layout.headerStyler != null) {
            final CollapsingHeaderStyler styler = layout.headerStyler;
            styler.title = title;
            styler.subtitle = furiganaName;
            styler.nickname = nicknameText;
            styler.textColor = color;
            styler.titlePaint.setColor(color);
            styler.subtitlePaint.setColor(color);
            styler.nicknamePaint.setColor(color);
            styler.calculateOffsets();
            styler.recalculate();
        }

        // Profile mode has no star. Elsewhere starredState is taken from isStarred(),
        // and the star icon is rebuilt from it. starMenuItem is null until the options menu is
        // built, and also when addMenuItem found id 11 already present.
        if (!profileMode) {
            starredState = isStarred();
            if (starMenuItem != null) {
                starMenuItem.setIcon(loadStarIcon());
            }
        }

        // A new list is built here, and the adapter keeps showing the old one until it is swapped
        // in further down, so a half-built list is never bound.
        items = new ArrayList<Object>();

        // 電話番号
        final ArrayList<CallStats> phones =
                distinctPhones(contact.phones);
        // Sections are appended in a fixed order, and that order decides which row is first of its
        // kind and so carries the section icon. With two phones and one email, positions 0 and 1
        // are phones and position 2 is the email.
        for (int i = 0; i < phones.size(); i++) {
            items.add(phones.get(i));
        }
        // メールアドレス
        final ArrayList<EmailEntry> emails =
                distinctEmails(contact.emails);
        for (int i = 0; i < emails.size(); i++) {
            items.add(emails.get(i));
        }
        // IMアカウント
        final ArrayList<ImEntry> ims =
                distinctIms(contact.ims);
        for (int i = 0; i < ims.size(); i++) {
            items.add(ims.get(i));
        }
        // 住所
        final ArrayList<AddressEntry> addresses =
                distinctAddresses(contact.addresses);
        for (int i = 0; i < addresses.size(); i++) {
            items.add(addresses.get(i));
        }
        // イベント
        final ArrayList<Email> events =
                distinctEvents(contact.events);
        for (int i = 0; i < events.size(); i++) {
            items.add(events.get(i));
        }
        // メモ
        final ArrayList<Recipient> memos =
                distinctMemos(contact.notes);
        for (int i = 0; i < memos.size(); i++) {
            items.add(memos.get(i));
        }
        // ウェブサイト
        final ArrayList<AddressInfo> websites =
                distinctWebsites(contact.websites);
        for (int i = 0; i < websites.size(); i++) {
            items.add(websites.get(i));
        }
        // 組織
        final ArrayList<BaseContact> organizations =
                distinctOrganizations(contact.organizations);
        for (int i = 0; i < organizations.size(); i++) {
            items.add(organizations.get(i));
        }
        // グループ
        if (contact.groups != null) {
            ArrayList<GroupEntry> contactGroups = contact.groups;
            // Works on a copy made by copyGroupList; if that throws, the exception is printed and
            // the loaded list itself is used.
            try {
                contactGroups =
                    (ArrayList<GroupEntry>)
                    ContactUtils.copyGroupList(ContactsApplication.getInstance(), contact.groups);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Set to the size of whichever list (copy or original) ends up in the row.
            groupCount = contactGroups.size();
            items.add(contactGroups);
        }
        // 着信音
        final NameEntry nameEntry = new NameEntry();
        if (contact != null
                && contact.photos != null
                && !contact.photos.isEmpty()) {
            nameEntry.ringtoneUri = contact.photos.get(0).ringtoneUri;
            nameEntry.ringtoneTitle = contact.photos.get(0).ringtoneTitle;
        }
        items.add(nameEntry);

        // After this the adapter and the fragment share one list object, which onBindViewHolder
        // relies on when it looks at the previous row.
        adapter.items = items;
        adapter.notifyDataSetChanged();

        // Hidden on every finished load, including when the spinner was never shown.
        if (headerProgress != null) {
            headerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is released here; the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework never asks the fragment for onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        // ステータスバー着色
        ContactUtils.applyStatusBarStyle(getActivity(), android.R.color.transparent);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // アプリ内文字サイズ
        fontSize = prefs.getInt("fontsize", 18);
        // 文字色
        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
            textColor = prefs.getInt(
                "key_test_color2", android.graphics.Color.WHITE);
        } else {
            textColor = android.graphics.Color.BLACK;
        }

        // The divider override is on unless the user turned it off, and its colour is read only
        // when it is on.
        colorOverride = prefs.getBoolean(
            "key_test_color5_enabled", true);
        if (colorOverride) {
            overrideColor = prefs.getInt(
                    "key_test_color5", 1777857523);
        }
        defaultPicture = prefs.getString("defaultPicture", "0");
        // Falls back to the gray profile colour resource when the preference has never been set.
        profileColor = prefs.getInt("key_test_color7",
                getResources().getInteger(R.integer.default_profile_color_gray));
        toolbarColor = prefs.getInt("key_test_color8", -1);
        toolbarColorCustom = prefs.getBoolean("key_test_color8_enabled",
                false);

        // Create a contact observer for content changes
        contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                super.onChange(selfChange);
                try {
                    // Restarting loader 0 discards the old load and queries again, so
                    // onLoadFinished rebuilds the header and list from the changed data.
                    // IllegalStateException from the loader manager is printed instead of crashing
                    // the app.
                    getLoaderManager().restartLoader(0, null, ContactDetailFragment.this);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
        // Register it in the content resolver to monitor changes to contacts
        ContactUtils.registerContentObserver(getActivity(),
                contactObserver, ContactsQuery.CONTACTS_URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's return value is not used; this fragment inflates and returns its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.contact_detail, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ContactUtils.styleToolbar(
                toolbar, toolbarColorCustom, toolbarColor);
        // When ContactUtils says the status bar needs padding, the toolbar gets a top margin of
        // the status bar height so it is not drawn under the transparent status bar.
        if (ContactUtils.needsStatusBarPadding()) {
            ((FrameLayout.LayoutParams) toolbar.getLayoutParams())
                    .setMargins(0, ContactUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        // Colours the status bar only while the header is fully collapsed, and goes back to
        // transparent once when it starts expanding again.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Starts true so that the first offset seen while the header is not collapsed also
            // applies transparency once.
            boolean headerReset = true;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read once, on the first offset event, and reused for
                // every later one.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 (expanded) down to minus the scroll range
                // (collapsed). With a range of 300, an offset of -300 gives 0 and takes the
                // collapsed branch, while -299 takes the transparent branch only if headerReset is
                // still true.
                if (scrollRange + verticalOffset == 0) {
                    headerReset = true;
                    ContactUtils.applyStatusBarStyle(getActivity(), ContactUtils.getStatusBarColor(getActivity()));
                } else if (headerReset) {
                    headerReset = false;
                    ContactUtils.applyStatusBarStyle(getActivity(), android.R.color.transparent);
                }
          }
        });
        photoView = (ImageView) rootView.findViewById(R.id.photo);
        // The header photo height comes from the application-wide headerPhotoHeight value rather
        // than from the layout.
        photoView.getLayoutParams().height = ContactsApplication.getInstance().headerPhotoHeight;
        // Gives the photo the shared transition name, so an activity transition can animate it
        // into place.
        ContactUtils.setTransitionName(photoView, getString(R.string.trans_name));

        // Tapping the photo opens the six-item menu built by showPhotoMenu.
        photoView.setOnClickListener(new PhotoClickListener());

        // The background follows ContactsApplication.getInstance().getThemeType(): "0" and "1" pick fixed colours. "2"
        // picks by ContactsApplication.getInstance().titleBarColor from "0" to "10", with blue2 for anything else. Any
        // other a() value keeps the layout's own background.
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.ctbl);
        if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
            collapsingToolbar.setBackgroundColor(
                    ContextCompat.getColor(getActivity(), R.color.blue2));
        } else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
            collapsingToolbar.setBackgroundColor(
                    ContextCompat.getColor(getActivity(), R.color.pink));
        } else if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
            final String tytleBarColor = ContactsApplication.getInstance().titleBarColor;
            if ("0".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.blue2));
            } else if ("1".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.pink));
            } else if ("2".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.white));
            } else if ("3".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.black));
            } else if ("4".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.red));
            } else if ("5".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.purple));
            } else if ("6".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.green));
            } else if ("7".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.yellow));
            } else if ("8".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.orange));
            } else if ("9".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.brown));
            } else if ("10".equals(tytleBarColor)) {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.lightGrey));
            } else {
                collapsingToolbar.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.blue2));
            }
        }

        // The list view; its adapter is attached below, before any data has loaded.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        Display currentDisplay = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        currentDisplay.getMetrics(dm);
        int heightPixels = dm.heightPixels;
        ContactsApplication.getInstance();
        ContactUtils.getStatusBarHeight(getActivity());

        baseLayout = (CoordinatorLayout) rootView.findViewById(R.id.baseLayout);
        if (AppConstants.debugEnabled) {
            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                getActivity();
                ContactsApplication.getInstance();
            } else {
                getActivity();
            }
        }

        // The adapter starts on an empty list, so the RecyclerView has an adapter from the first
        // layout; onLoadFinished later replaces that list.
        items = new ArrayList<>();
        adapter = new ContactAdapter(items);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Tells RecyclerView that changes to the adapter's contents do not change the list view's
        // own size, so it can skip a full relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // 連絡先URI
        contactUri = getArguments().getString("URI");
        profileMode = getArguments().getBoolean("PROFILE_FLAG");
        groupMemberMode = getArguments().getBoolean("IS_GROUP_MEMBER");
        accountType = getArguments().getString("ACCOUNT_TYPE");
        accountName = getArguments().getString("ACCOUNT_NAME");

        CoordinatorLayout baseLayout =
             (CoordinatorLayout) rootView.findViewById(R.id.baseLayout);
        // Sets the page background and the header text colour by theme. Themes "0" and "1" use
        // white for both, and theme "2" uses the app's backgroundColor with the toolbar accent for
        // the header text. Any other theme gets a white background and headerColor stays 0.
        if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
            baseLayout.setBackgroundColor(
                ContextCompat.getColor(getActivity(), R.color.white));
            headerColor = android.graphics.Color.WHITE;
        } else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
            baseLayout.setBackgroundColor(
                ContextCompat.getColor(getActivity(), R.color.white));
            headerColor = android.graphics.Color.WHITE;
        } else if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
            baseLayout.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
            // The header text follows the same rule as the icon tints: the custom toolbar colour
            // when enabled, otherwise ContactUtils.getDefaultColor().
            if (!toolbarColorCustom) {
                headerColor = ContactUtils.getDefaultColor();
            } else {
                headerColor = toolbarColor;
            }
        } else {
            baseLayout.setBackgroundColor(
                ContextCompat.getColor(getActivity(), R.color.white));
        }
        headerProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        hasData = getArguments().getBoolean("HAS_DATA");
        // When the caller passed contact data, the nicknames from the NICKNAME argument are
        // de-duplicated and each is wrapped in a Note carrying its name, so they exist before the
        // first load; onLoadFinished replaces them.
        if (hasData) {
            getArguments().getString("FURIGANA_SEI");
            getArguments().getString("FURIGANA_NA");
            ArrayList<String> nicknameList2 =
                    distinctStrings(getArguments().getStringArrayList("NICKNAME"));

            nicknames = new ArrayList<>();
            Note note = null;
            for (int j = 0; j < nicknameList2.size(); j++) {
                note = new Note();
                note.name = nicknameList2.get(j);
                nicknames.add(note);
            }
        }

        return rootView;
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored because this fragment uses only loader 0; the loader is kept so
        // onLoadFinished can check whether it has been reset.
        contactLoader = new ContactDetailLoader(getActivity(), contactUri, 0L);
        return contactLoader;
    }

    /**
     * Carries only the URI and the profile flag; every other argument reads as false or null, so
     * the spinner is shown until the first load finishes.
     */
    public static ContactDetailFragment newInstance(final String uri, boolean profileFlag) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putString("URI", uri);
        args.putBoolean("PROFILE_FLAG", profileFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Of the values stored here, this class reads URI, NICKNAME, HAS_DATA, IS_GROUP_MEMBER,
     * ACCOUNT_TYPE and ACCOUNT_NAME. The frequency parameter goes under "ID" and the raw contact
     * id under "ROW_CONTACT_ID".
     */
    public static ContactDetailFragment newInstanceFromContact(
            final String uri, final String contactName, final int frequency,
            final String furiganaSei, final String furiganaNa,
            final String familyName, final String givenName,
            final ArrayList<String> nicknames,
            final ArrayList<String> phoneNumbers,
            final ArrayList<String> emails, final ArrayList<String> organizations,
            final String thumbUri, final int dataId, final int rawContactId,
            final String starred, final boolean isGroupMember,
            final String accountType, final String accountName) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putString("URI", uri);
        args.putString("NAME", contactName);
        args.putInt("ID", frequency);
        args.putString("FURIGANA_SEI", furiganaSei);
        args.putString("FURIGANA_NA", furiganaNa);
        args.putString("FAMILY_NAME", familyName);
        args.putString("GIVEN_NAME", givenName);
        args.putStringArrayList("NICKNAME", nicknames);
        args.putStringArrayList("PHONE_NO", phoneNumbers);
        args.putStringArrayList("EMAIL", emails);
        args.putStringArrayList("ORGANIZATION", organizations);
        args.putString("THUMBNAIL", thumbUri);
        args.putInt("DATA_ID", dataId);
        args.putInt("ROW_CONTACT_ID", rawContactId);
        args.putString("STARRED", starred);
        // Always true for this factory, which tells onCreateView to use the nickname argument and
        // onActivityCreated to skip the spinner.
        args.putBoolean("HAS_DATA", true);
        args.putBoolean("IS_GROUP_MEMBER", isGroupMember);
        args.putString("ACCOUNT_TYPE", accountType);
        args.putString("ACCOUNT_NAME", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Init the loader to start a query
        if (!hasData) {
            // The spinner covers the header only when nothing was passed in to show while the load
            // runs.
            headerProgress.setVisibility(View.VISIBLE);
        }
        try {
            // initLoader reuses an existing loader 0 if one survived, and otherwise calls
            // onCreateLoader; either way results arrive in onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes: 1 is the system ringtone picker and 5 the audio picker, both started from
     * RingtoneChoiceListener. 7 (camera) and 2 (gallery) come from PhotoMenuListener and go to
     * cropImage; 3 and 4 go to savePhotoFromIntent. Code 0, from the default-apps settings screen,
     * is ignored. Any result other than RESULT_OK does nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Starts empty; it becomes the picked URI only when a ringtone is actually stored.
        String uriString = "";
        String title = null;
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            // The system picker returns the choice in EXTRA_RINGTONE_PICKED_URI, which is null
            // when the user picks silence; in that case nothing is stored.
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                uriString = uri.toString();
                // The title is looked up only to label the row. If no Ringtone can be made, the
                // URI is still saved, but the row keeps its old text until the next reload.
                Ringtone tone = RingtoneManager.getRingtone(getActivity(),
                        uri);
                if (tone != null) {
                    title = tone.getTitle(getActivity());
                }
                final ArrayList<ContentProviderOperation> operationList =
                        new ArrayList<>();
                // One update operation sets CUSTOM_RINGTONE on contactUri, and ContactUpdateTask
                // applies the list on the thread pool. The observer's reload then brings the
                // stored value back into the list.
                final ContentProviderOperation.Builder operation =
                        ContentProviderOperation
                        .newUpdate(Uri.parse(contactUri))
                        .withValue(ContactsContract.Data.CUSTOM_RINGTONE, uriString);
                operationList.add(operation.build());

                new ContactUpdateHelper.ContactUpdateTask(getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, operationList);
                // Shows the new title at once in the ringtone row, when that row has been bound
                // and a title was found.
                if (ringtoneText != null && title != null) {
                    ringtoneText.setText(title);
                }
            }
        } else if (requestCode == 5
                && resultCode == Activity.RESULT_OK) {
            // A file chosen with ACTION_GET_CONTENT comes back as the intent's data URI and is
            // stored the same way as a system ringtone.
            Uri uri = data.getData();
            if (uri != null) {
                uriString = uri.toString();
                Ringtone tone = RingtoneManager.getRingtone(getActivity(),
                        uri);
                if (tone != null) {
                    title = tone.getTitle(getActivity());
                }
                final ArrayList<ContentProviderOperation> operationList =
                        new ArrayList<>();
                final ContentProviderOperation.Builder operation =
                        ContentProviderOperation
                        .newUpdate(Uri.parse(contactUri))
                        .withValue(ContactsContract.Data.CUSTOM_RINGTONE, uriString);
                operationList.add(operation.build());

                new ContactUpdateHelper.ContactUpdateTask(getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, operationList);
                if (ringtoneText != null && title != null) {
                    ringtoneText.setText(title);
                }
            }
         }
        // Camera (7) and gallery (2) results go through cropImage; results with requestCode 3 or 4
        // are handed to savePhotoFromIntent together with the activity.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 7 || requestCode == 2)) {
            cropImage(data, requestCode);
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 3 || requestCode == 4)) {
            final Activity activity = getActivity();
            savePhotoFromIntent(activity, data);
        }
    }

    /**
     * Menu order equals the id, so actions 9 to 12 appear in id order. It returns null when the
     * menu is null or already has that id, so a second call on the same menu adds no duplicate,
     * and the caller's reference is then null.
     */
    private static MenuItem addMenuItem(final Menu menu, final int id, final String title, final Drawable icon) {
        if (menu != null && menu.findItem(id) == null) {
            MenuItem item = menu.add(Menu.NONE, id, id, title);
            item.setIcon(icon);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return item;
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Profile mode offers only copy (id 4) and share (id 3).
        if (profileMode) {
            menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.copy));
            menu.add(Menu.NONE, 3, 3, getString(R.string.share));
        } else {
            // Toolbar actions 9 to 12 always show as icons, tinted by loadTintedIcon under theme
            // "2".
            addMenuItem(menu, 9, getString(R.string.addContact), loadTintedIcon(R.drawable.ic_add));
            addMenuItem(menu, 10, getString(R.string.editContact), loadTintedIcon(R.drawable.ic_edit));
            // The star starts as the untinted empty star; onLoadFinished and action 11 redraw it
            // from the real starred state.
            starMenuItem = addMenuItem(menu, 11, getString(R.string.addStarred), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_starred, getActivity().getTheme()));
            addMenuItem(menu, 12, getString(R.string.share), loadTintedIcon(R.drawable.ic_share));
            // Overflow item 0 toggles the star, and its title tells which way it will toggle.
            // onPrepareOptionsMenu refreshes that title each time the menu opens.
            if (null != contact && isStarred()) {
                menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.removeFromStarred));
            } else {
                menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.addStarred));
            }
            // Overflow items 1 to 8 use their id as the order, which keeps them in the order
            // listed.
            menu.add(Menu.NONE, 1, 1, getString(R.string.editContactTitle));
            menu.add(Menu.NONE, 2, 2, getString(R.string.deleteContact));
            menu.add(Menu.NONE, 3, 3, getString(R.string.share));
            menu.add(Menu.NONE, 5, 5, getString(R.string.shortcutMenuName));
            menu.add(Menu.NONE, 6, 6, getString(R.string.shortcutCallMenuName));
            menu.add(Menu.NONE, 7, 7, getString(R.string.shortcutMailMenuName));
            menu.add(Menu.NONE, 8, 8, getString(R.string.shortcutSMSMenuName));
        }
   }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Item 0 exists only outside profile mode, so it is touched only inside that check. Its
        // title flips between remove and add starred following isStarred().
        final MenuItem item = menu.findItem(0);
        if (!profileMode){
            if (null != contact && isStarred()) {
                item.setTitle(getString(R.string.removeFromStarred));
            } else {
                item.setTitle(getString(R.string.addStarred));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, including ids it does not handle.
        switch (item.getItemId()) {
        case 0:
            toggleStarred();
            break;
        case 1:
            pickAccountAndEdit();
            break;

        // Deleting needs a loaded contact, because the dialog names it and the delete uses its
        // lookup key.
        case 2:
            if (contact != null) {
                final TextView textView = new TextView(getActivity());
                // Ten density-independent pixels converted to pixels, used for all four sides of
                // the message.
                final int padding = ContactUtils
                        .dpToPx(getActivity(), 10);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText(getString(R.string.confirmDeleteText, contact.displayName));
                TextViewCompat.setTextAppearance(
                    textView, android.R.style.TextAppearance_Medium);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.deleteContactPrompt));
                builder.setView(textView).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    // The lookup URI removes the whole aggregate contact.
                                    // refreshContacts runs and the activity finishes only after a
                                    // delete that did not throw; on an exception the stack trace
                                    // is printed and the screen stays open.
                                    final Uri uri =
                                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                            contact.lookupKey);
                                    getActivity().getContentResolver().delete(uri,
                                            null, null);
                                    ContactUtils.refreshContacts(getActivity());
                                    getActivity().finish();
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            break;
        case 3:
            // Ids 3 and 12 share the same way; 3 sits in the overflow and profile menus, 12 is the
            // toolbar action.
            ContactUtils.shareContact(getActivity(), contactUri, contact);
            break;
        case 4:
            // In profile mode id 4 copies the name and first number.
            copyContactInfo();
            break;
        case 5:
            // Ids 5 to 8 create home-screen shortcuts for the whole contact, a call, a mail or an
            // SMS.
            ContactUtils.createContactShortcut(getActivity(), contact, contactUri);
            break;
        case 6:
            ContactUtils.createCallShortcut(getActivity(), contact);
            break;
        case 7:
            ContactUtils.createMailShortcut(getActivity(), contact);
            break;
        case 8:
            ContactUtils.createSmsShortcut(getActivity(), contact);
            break;
        case 9:
            // Add and edit need the loaded contact; before onLoadFinished has run, these taps are
            // ignored.
            if (!dataLoaded) {
                break;
            }
            showAddMenu();
            break;
        case 10:
            if (!dataLoaded) {
                break;
            }
            showEditMenu();
            break;
        case 11:
            toggleStarred();
            // The icon is rebuilt after toggleStarred, from the starred state that
            // loadStarIcon reads.
            item.setIcon(loadStarIcon());
            break;
        case 12:
            ContactUtils.shareContact(getActivity(), contactUri, contact);
            break;
        }
       return true;
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse of onCreate and onCreateView: the observer first, then the fields
        // that point at views, loader state and the contact.
        super.onDestroy();
        final Activity activity = getActivity();
        if (activity != null) {
            // Remember to unregister the content observer
            final ContentResolver contentResolver = activity.getContentResolver();
            if (contentResolver != null) {
                contentResolver.unregisterContentObserver(contactObserver);
                contactObserver = null;
            }
        }
        contactLoader = null;
        rootView = null;
        headerProgress = null;
        contactUri = null;
        ringtoneText = null;
        nicknames = null;
        contactObserver = null;
        prefs = null;
        dataPending = false;
        contact = null;

        fontSize = 0;
        textColor = 0;
    }

    // 連絡先名と先頭の電話番号をクリップボードにコピーする
    final void copyContactInfo(){
        // Builds "name\nfirst number". A contact with a name and no number gives the name plus a
        // trailing newline; with no contact the clip and the toast are empty. The same text is
        // used as the clip's label and as its content.
        final StringBuilder sb;
        sb = new StringBuilder();
        if (contact != null) {
            if (contact.displayName != null) {
                sb.append(contact.displayName + "\n");
            }
            if (contact.phones != null
                && contact.phones.size() > 0
                && contact.phones.get(0) != null
                && contact.phones.get(0).number != null) {
                sb.append(contact.phones.get(0).number);
            }
        }
        final ClipboardManager cm =
                 (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(sb.toString(), sb.toString()));
        ContactUtils.showToast(getActivity(), sb.toString());
    }

    /**
     * Tints only when ContactsApplication.getInstance().getThemeType() returns "2", using the custom toolbar colour
     * when enabled and the default colour otherwise. Other values return the drawable untinted.
     * SRC_IN keeps the icon's shape and replaces its colour.
     */
    private Drawable loadTintedIcon(final int resId) {
        // Passing a null theme resolves the drawable without theme attributes; the tint, if any,
        // is applied afterwards.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
            if (!toolbarColorCustom) {
                drawable.setColorFilter(ContactUtils.getDefaultColor(),
                    PorterDuff.Mode.SRC_IN);
            } else {
                drawable.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
            }
        }
        return drawable;
    }

    /**
     * Under theme "2" both states use the filled star drawable, and the tint alone shows the
     * state: toolbar accent when starred, dark gray when not. Other themes switch between the
     * filled and empty drawables and leave them untinted. It reads starredState, so it must be
     * called after that is updated.
     */
    private Drawable loadStarIcon() {
        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
            final Drawable starDrawable =
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_starred, null);
            if (starredState) {
                if (!toolbarColorCustom) {
                    starDrawable.setColorFilter(ContactUtils.getDefaultColor(),
                        PorterDuff.Mode.SRC_IN);
                } else {
                    starDrawable.setColorFilter(toolbarColor,
                        PorterDuff.Mode.SRC_IN);
                }
            } else {
                starDrawable.setColorFilter(
                    ContextCompat.getColor(ContactsApplication.getInstance(), R.color.darkGray),
                    PorterDuff.Mode.SRC_IN);
            }
            return starDrawable;
        } else {
            if (starredState) {
                return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_starred, null);
            } else {
                return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_starred, null);
            }
        }
    }

    /**
     * Six entries whose positions PhotoMenuListener switches on. 0 edits the name, 1 and 2 edit and
     * delete a nickname, 3 takes a picture (request 7), 4 picks an image (request 2) and 5 deletes
     * the photo. Keep the two in step when reordering.
     */
    private void showPhotoMenu() {
        final CharSequence[] menuItems = {
            getString(R.string.editName),
            getString(R.string.editNickname),
            getString(R.string.deleteNickname),
            getString(R.string.takePicture),
            getString(R.string.selectPhoto),
            getString(R.string.deletePhotoTitle)
        };
        // Items are listed without radio buttons, so a tap calls PhotoMenuListener at once with
        // the tapped index.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.selectDialogMess));
        builder.setItems(menuItems, new PhotoMenuListener());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Used by the profile-mode phone tap dialog, whose two items are copy (0) and share (1) in
     * that order.
     */
    private class ContactOptionListener implements DialogInterface.OnClickListener {
        public ContactOptionListener() {
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case 0:
                copyContactInfo();
                break;
            case 1:
                ContactUtils.shareContact(getActivity(), contactUri, contact);
                break;
            }
        }
    }

    /**
     * Attached to the header photo in onCreateView.
     */
    private class PhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            showPhotoMenu();
        }
     }

    private class PhotoMenuListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case 0:
                pickAccountAndEdit();
                break;
            case 1:
                // The nickname options need the loaded contact's nicknames; before the first load
                // they do nothing.
                if (contact == null) {
                    break;
                }
                // The second argument tells chooseNicknameToEdit which action was picked: 1 for
                // edit, 2 for delete, the same as the menu position.
                chooseNicknameToEdit(contact.nicknames, 1);
                break;
            case 2:
                if (contact == null) {
                    break;
                }
                chooseNicknameToEdit(contact.nicknames, 2);
                break;
            case 3:
                // The request codes chosen here decide how onActivityResult routes the image
                // result.
                launchImageIntent(7);
                break;
            case 4:
                launchImageIntent(2);
                break;
            case 5:
                clearPhoto();
                break;
            default:
                break;
            }
        }
    }

    // 着信音の種類選択
    private class RingtoneTypeSelector implements DialogInterface.OnClickListener {
        /**
         * The same array shown as single-choice items, so which indexes straight into it.
         */
        private final String[] items;

        RingtoneTypeSelector(final String[] items) {
            this.items = items;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Only remembers the choice; the picker opens when OK is pressed and
            // RingtoneChoiceListener reads this field.
            selectedRingtoneType = items[which];
        }
    }

    // 選択された種類の着信音ピッカーを開く
    private class RingtoneChoiceListener implements DialogInterface.OnClickListener {
        /**
         * Positions follow the dialog built on row click: 0 ringtone, 1 alarm, 2 notification, 3
         * music.
         */
        private final String[] items;
        private final NameEntry entry;

        RingtoneChoiceListener(final String[] items, final NameEntry entry) {
            this.items = items;
            this.entry = entry;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The choice is matched by label text. The music option opens a generic audio chooser,
            // whose result comes back with requestCode 5.
            if (items[3].equals(selectedRingtoneType)) {
                final Intent musicIntent = new Intent(Intent.ACTION_GET_CONTENT);
                musicIntent.setType("audio/*");
                startActivityForResult(musicIntent, 5);
                return;
            }
            // Ringtone is the default, so the first option and any unmatched label both open the
            // ringtone list.
            int type = RingtoneManager.TYPE_RINGTONE;
            if (items[1].equals(selectedRingtoneType)) {
                type = RingtoneManager.TYPE_ALARM;
            } else if (items[2].equals(selectedRingtoneType)) {
                type = RingtoneManager.TYPE_NOTIFICATION;
            }
            final Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
            // When the contact already has a ringtone, the picker opens with that sound
            // preselected.
            if (entry != null && entry.ringtoneUri != null) {
                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(entry.ringtoneUri));
            }
            // The result comes back with requestCode 1 and is read from EXTRA_RINGTONE_PICKED_URI.
            startActivityForResult(pickerIntent, 1);
        }
    }

    /**
     * Used for Cancel buttons; the dialog closes on its own, so nothing else is needed.
     */
    private class EmptyDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }
    }

    //連絡先詳細用Adapter
    final class ContactAdapter extends RecyclerView.Adapter {

        /**
         * After the first load this is the same object as the fragment's items.
         */
        List<Object> items;

        public ContactAdapter(final List<Object> items) {
            this.items = items;
        }

        /**
         * Returns null for a null list or an out-of-range position; onBindViewHolder then blanks
         * the row.
         */
        private Object getItem(final int position) {
            if (items != null) {
                try {
                    return items.get(position);
                } catch (IndexOutOfBoundsException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own list, which onLoadFinished replaces before calling
            // notifyDataSetChanged.
            return items.size();
        }

        /**
         * Every row uses one layout with an icon, a divider and four text views. Because holders
         * are recycled, each type branch sets text and visibility for all the views it hides as
         * well as those it uses.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ContactViewHolder contactViewHolder = (ContactViewHolder) holder;

            final Object item = getItem(position);
            // The fragment's list, read to see what type the previous row holds.
            final List<Object> allItems = ContactDetailFragment.this.items;

            if (item != null) {
                // 電話番号
                if (item != null && item instanceof CallStats) {
                    final CallStats callStats = (CallStats) item;

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                    final String label =
                        ContactUtils.getPhoneTypeLabel(getActivity(), callStats.type, callStats.label);
                    // Phones come first, so only the row at position 0 gets the call icon and the
                    // other phone rows are left without one. Phone rows never show a divider.
                    if (position == 0) {
                        String callIconType = prefs.getString("selectCallIcon", "1");
                        int callIconColor = prefs.getInt("key_call_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getCallIcon(getActivity(), callIconType, callIconColor));
                    } else {
                        contactViewHolder.icon.setImageDrawable(null);
                    }
                    contactViewHolder.divider.setVisibility(View.GONE);

                    String labelFull = label;
                    // Either the default flag or the super-primary flag adds the "default" suffix
                    // to the type label.
                    if (1 == callStats.defaultFlag || 1 == callStats.superPrimaryFlag) {
                        labelFull += getString(R.string.defaultText);
                    }
                    contactViewHolder.primaryText.setText(labelFull);
                    String number = callStats.number;
                    // When number blocking is supported and this number is registered as blocked,
                    // the block title is added in parentheses, so number N is shown as "N
                    // (title)".
                    if (ContactUtils.isBlockedNumberSupported()) {
                        if (ContactUtils.isBlockCallNumberRegistered(number)) {
                            number = number
                                    + " ("
                                   + getActivity().getString(R.string.blockCallTitle)
                                   + ")";
                        }
                    }
                    contactViewHolder.secondaryText.setText(number);
                }

                // メールアドレス
                if (item != null && item instanceof EmailEntry) {

                    final EmailEntry email = (EmailEntry) item;

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                    final String label =
                        ContactUtils.getEmailTypeLabel(getActivity(), email.type, email.label);
                    // The mail icon and divider mark only the first email row: position 0, or any
                    // row whose previous row is not an email. With [phone, email, email], position
                    // 1 gets the icon and divider and position 2 gets neither.
                    if (position == 0) {
                        String mailIconType = prefs.getString("selectMailIcon", "1");
                        int mailIconColor = prefs.getInt("key_mail_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getMailIcon(getActivity(), mailIconType, mailIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        // Under theme "2" with the override on, the shown divider becomes a
                        // one-pixel line in overrideColor; otherwise the layout's own divider is
                        // kept.
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof EmailEntry) {
                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String mailIconType = prefs.getString("selectMailIcon", "1");
                        int mailIconColor = prefs.getInt("key_mail_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getMailIcon(getActivity(), mailIconType, mailIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }
                    // The label gets the default suffix when either flag is 1, the same rule as
                    // for phones.
                    String labelFull = label;
                    if (1 == email.defaultFlag || 1 == email.superPrimaryFlag) {
                        labelFull += getString(R.string.defaultText);
                    }
                    contactViewHolder.secondaryText.setText(email.address);
                    contactViewHolder.primaryText.setText(labelFull);
                }

                // IMアカウント
                if (item != null && item instanceof ImEntry) {

                    final ImEntry im = (ImEntry) item;

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                    // IM rows follow the email pattern: icon and divider on the first IM row only.
                    if (position == 0) {
                        String imIconType = prefs.getString("selectImIcon", "1");
                        int imIconColor = prefs.getInt("key_im_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getImIcon(getActivity(), imIconType, imIconColor));

                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof ImEntry) {
                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String imIconType = prefs.getString("selectImIcon", "1");
                        int imIconColor = prefs.getInt("key_im_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getImIcon(getActivity(), imIconType, imIconColor));

                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }
                    contactViewHolder.secondaryText.setText(im.data);
                    // The primary line is the protocol name; a custom protocol string is passed
                    // along for getImProtocolLabel to use.
                    contactViewHolder.primaryText.setText(
                         ContactUtils.getImProtocolLabel(im.protocol, im.customProtocol));
                }

                // 住所
                if (item != null && item instanceof AddressEntry) {

                    final AddressEntry address = (AddressEntry) item;

                    contactViewHolder.subText.setTextSize(fontSize);
                    contactViewHolder.subText.setTextColor(textColor);
                    contactViewHolder.subText.setVisibility(View.VISIBLE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                    // Missing parts become empty strings, so the joined lines below never contain
                    // "null".
                    final String postcode =
                        address.postcode != null ?
                        address.postcode : "";
                    final String country =
                        address.country != null ?
                        address.country : "";
                    final String region =
                        address.region != null ?
                        address.region : "";
                    final String city =
                        address.city != null ?
                        address.city : "";
                    final String neighborhood =
                        address.neighborhood != null ?
                        address.neighborhood : "";
                    final String street =
                        address.street != null ?
                        address.street : "";
                    // Addresses follow the same first-of-section icon and divider rule as emails.
                    if (position == 0) {
                        final String addressIconType = prefs.getString("selectAddressIcon", "1");
                        final int addressIconColor = prefs.getInt("key_address_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getAddressIcon(getActivity(), addressIconType, addressIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof AddressEntry) {
                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String addressIconType = prefs.getString("selectAddressIcon", "1");
                        int addressIconColor = prefs.getInt("key_address_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getAddressIcon(getActivity(), addressIconType, addressIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }
                    // A formatted address is shown on one line with its newlines removed, the
                    // secondary line is hidden and the type label goes in subText.
                    if (!TextUtils.isEmpty(address.formattedAddress)) {
                        String formatted = address.formattedAddress;
                        formatted = formatted.replaceAll("\n", "");
                        contactViewHolder.primaryText.setText(formatted);
                        contactViewHolder.secondaryText.setVisibility(View.GONE);
                        contactViewHolder.subText.setText(
                            ContactUtils.getAddressTypeLabel(
                                getActivity(), address.type, address.label));
                    } else {
                        // Without a formatted address the parts are laid out by hand. With
                        // phonetic names on, primary is "country postcode" and secondary is
                        // region, city, neighborhood and street joined with no spaces.
                        if (ContactUtils.isPhoneticNameEnabled(ContactsApplication.getInstance().furiganaEnabled)) {
                            contactViewHolder.primaryText.setText(country + " " + postcode);
                            contactViewHolder.secondaryText.setText(
                                region + city + neighborhood + street);
                            contactViewHolder.subText.setText(
                                ContactUtils.getAddressTypeLabel(
                                    getActivity(), address.type, address.label));
                        } else {
                            // Otherwise primary is street then neighborhood, and secondary is
                            // "city+region postcode country": a city "Springfield", region "IL",
                            // postcode "62701" and country "US" give "SpringfieldIL 62701 US".
                            contactViewHolder.primaryText.setText(street + neighborhood);
                            contactViewHolder.secondaryText.setText(city + region + " "
                                    + postcode + " " + country);
                            contactViewHolder.subText.setText(
                                ContactUtils.getAddressTypeLabel(
                                    getActivity(), address.type, address.label));
                        }
                    }
                }

                // イベント
                if (item != null && item instanceof Email) {

                    final Email event = (Email) item;

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                     final String label =
                        ContactUtils.getEventTypeLabel(getActivity(), event.type, event.label);

                    // Event rows (held as Email objects) use the calendar icon with the same
                    // first-of-section rule.
                    if (position == 0) {
                        String calendaIconType = prefs.getString("selectCalendaIcon", "1");
                        int calendaIconColor = prefs.getInt("key_calenda_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getCalendarIcon(getActivity(), calendaIconType, calendaIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof Email) {
                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String calendaIconType = prefs.getString("selectCalendaIcon", "1");
                        int calendaIconColor = prefs.getInt("key_calenda_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getCalendarIcon(getActivity(), calendaIconType, calendaIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }

                    // The stored start date is parsed and formatted again for display; the raw
                    // string is used only by the long-press menu.
                    final String formatDate = ContactUtils.formatDate(
                        ContactUtils.parseDate(event.startDate));
                    String labelFull;
                    labelFull = formatDate;
                    // 誕生日には年齢を付ける
                    if (ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY == event.type) {
                        final int age = ContactUtils.getAgeYears(event.startDate);
                        if (age != 0) {
                            labelFull = labelFull + "\u3000(" + age + getString(R.string.ageText) +")";
                        }
                    }

                     contactViewHolder.secondaryText.setText(labelFull);
                     contactViewHolder.primaryText.setText(label);
                }

                // メモ
                if (item != null && item instanceof Recipient) {

                    final Recipient memo = (Recipient) item;

                    // Memo rows (held as Recipient objects) are filled in only when the text is
                    // not empty.
                    if (!TextUtils.isEmpty(memo.text)) {
                        contactViewHolder.subText.setText("");
                        contactViewHolder.subText.setVisibility(View.GONE);

                        contactViewHolder.primaryText.setTextSize(fontSize);
                        contactViewHolder.primaryText.setTextColor(textColor);
                        contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                        contactViewHolder.secondaryText.setText("");
                        contactViewHolder.secondaryText.setVisibility(View.GONE);

                        contactViewHolder.tertiaryText.setText("");
                        contactViewHolder.tertiaryText.setVisibility(View.GONE);

                         String memoIconType = prefs.getString("selectMemoIcon", "1");
                         int memoIconColor = prefs.getInt("key_memo_icon_color", -614926);
                         contactViewHolder.icon.setImageDrawable(
                             ContactUtils.getMemoIcon(getActivity(), memoIconType, memoIconColor));
                         // Every memo row shows the memo icon, and each memo row after position 0
                         // gets a divider, unlike the first-of-section rule used above.
                         if (position > 0) {
                             contactViewHolder.divider.setVisibility(View.VISIBLE);
                             if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                                 if (colorOverride) {
                                     contactViewHolder.divider.getLayoutParams().height = 1;
                                     contactViewHolder.divider.setBackgroundColor(overrideColor);
                                 }
                             }
                         } else {
                             contactViewHolder.divider.setVisibility(View.GONE);
                         }

                         contactViewHolder.primaryText.setText(memo.text);
                    }
                }

                // ウェブサイト
                if (item != null && item instanceof AddressInfo) {

                    final AddressInfo website = (AddressInfo) item;

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);

                    // Website rows (AddressInfo objects) use the first-of-section rule again.
                    if (position == 0) {
                        String websiteIconType = prefs.getString("selectWebsiteIcon", "1");
                        int websiteIconColor = prefs.getInt("key_website_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getWebsiteIcon(getActivity(), websiteIconType, websiteIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof AddressInfo) {

                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String websiteIconType = prefs.getString("selectWebsiteIcon", "1");
                        int websiteIconColor = prefs.getInt("key_website_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getWebsiteIcon(getActivity(), websiteIconType, websiteIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }
                    // The URL is the secondary line and the type label is the primary line.
                    contactViewHolder.secondaryText.setText(website.url);
                    contactViewHolder.primaryText.setText(
                        ContactUtils.getWebsiteTypeLabel(getActivity(), website.type, website.label));
                }

                // 組織
                if (item != null && item instanceof BaseContact) {

                    final BaseContact organization = (BaseContact) item;

                    // Organization rows (BaseContact objects) use all four text views: company,
                    // department, job title and the type label.
                    contactViewHolder.subText.setTextSize(fontSize);
                    contactViewHolder.subText.setTextColor(textColor);
                    contactViewHolder.subText.setVisibility(View.VISIBLE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setTextSize(fontSize);
                    contactViewHolder.secondaryText.setTextColor(textColor);
                    contactViewHolder.secondaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.tertiaryText.setTextSize(fontSize);
                    contactViewHolder.tertiaryText.setTextColor(textColor);
                    contactViewHolder.tertiaryText.setVisibility(View.VISIBLE);

                    formatOrganization(organization);
                    if (position == 0) {
                        String organiIconType = prefs.getString("selectOrganiIcon", "1");
                        int organiIconColor = prefs.getInt("key_organi_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getOrganizationIcon(getActivity(), organiIconType, organiIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else if (allItems == null
                            || allItems.size() <= position - 1
                            || allItems.get(position - 1) instanceof BaseContact) {
                        contactViewHolder.icon.setImageDrawable(null);
                        contactViewHolder.divider.setVisibility(View.GONE);
                    } else {
                        String organiIconType = prefs.getString("selectOrganiIcon", "1");
                        int organiIconColor = prefs.getInt("key_organi_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getOrganizationIcon(getActivity(), organiIconType, organiIconColor));
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    }
                    // A null company, department or title shows as empty text, so a recycled row
                    // never keeps an old value.
                    if (organization.company == null) {
                        contactViewHolder.primaryText.setText("");
                    } else {
                        contactViewHolder.primaryText.setText(organization.company);
                    }
                    if (organization.department == null) {
                        contactViewHolder.secondaryText.setText("");
                    } else {
                        contactViewHolder.secondaryText.setText(organization.department);
                    }
                    if (organization.jobTitle == null) {
                        contactViewHolder.tertiaryText.setText("");
                    } else {
                        contactViewHolder.tertiaryText.setText(organization.jobTitle);
                    }
                    contactViewHolder.subText.setText(
                        ContactUtils.getOrganizationTypeLabel(getActivity(),
                                organization.type,
                                organization.label));

                }

                // グループ
                if (item != null && item instanceof ArrayList<?>) {
                    final ArrayList<GroupEntry> groupEntries = (ArrayList<GroupEntry>) item;
                    String groupName = "";
                    final Map<Object, Object> groups = new HashMap<>();
                    if (groupEntries != null && !groupEntries.isEmpty()) {
                        final StringBuilder groupTitle = new StringBuilder();
                        // Group titles are joined with commas and no spaces: "Family" and "Work"
                        // give "Family,Work". An empty list shows the no-group text.
                        for (int i = 0; i < groupEntries.size(); i++) {
                            groupTitle.append(groupEntries.get(i).title);
                            if (i != groupEntries.size() - 1) {
                                groupTitle.append(",");
                            }
                            groups.put(groupEntries.get(i).groupId, groupEntries.get(i).dataId);
                        }
                        groupName = groupTitle.toString();
                    } else {
                        groupName = getString(R.string.noGroupTitle);
                    }

                    contactViewHolder.subText.setText("");
                    contactViewHolder.subText.setVisibility(View.GONE);

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                    contactViewHolder.secondaryText.setText("");
                    contactViewHolder.secondaryText.setVisibility(View.GONE);

                    contactViewHolder.tertiaryText.setText("");
                    contactViewHolder.tertiaryText.setVisibility(View.GONE);


                    String groupIconType = prefs.getString("selectGroupIcon", "1");
                    int groupIconColor = prefs.getInt("key_group_icon_color", -614926);
                    contactViewHolder.icon.setImageDrawable(
                        ContactUtils.getGroupIcon(getActivity(), groupIconType, groupIconColor));
                    // Like memos, the group row shows its icon whatever its position, and a
                    // divider unless it sits at position 0.
                    if (position > 0) {
                        contactViewHolder.divider.setVisibility(View.VISIBLE);
                        if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                            if (colorOverride) {
                                contactViewHolder.divider.getLayoutParams().height = 1;
                                contactViewHolder.divider.setBackgroundColor(overrideColor);
                            }
                        }
                    } else {
                        contactViewHolder.divider.setVisibility(View.GONE);
                    }

                    contactViewHolder.primaryText.setTextSize(fontSize);
                    contactViewHolder.primaryText.setTextColor(textColor);
                    contactViewHolder.primaryText.setText(groupName);
                    // The single text view fills the row height, since the other three are hidden.
                    contactViewHolder.primaryText.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                // The ringtone row is filled in only outside profile mode.
                if (!profileMode) {
                    // 着信音
                    if (item != null && item instanceof NameEntry) {

                        String ringtoneTitle = ((NameEntry) item).ringtoneTitle;

                        String soundIconType = prefs.getString("selectSoundIcon", "1");
                        int soundIconColor = prefs.getInt("key_sound_icon_color", -614926);
                        contactViewHolder.icon.setImageDrawable(
                            ContactUtils.getSoundIcon(getActivity(), soundIconType, soundIconColor));
                        if (position > 0) {
                            contactViewHolder.divider.setVisibility(View.VISIBLE);
                            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                                if (colorOverride) {
                                    contactViewHolder.divider.getLayoutParams().height = 1;
                                    contactViewHolder.divider.setBackgroundColor(overrideColor);
                                }
                            }
                        } else {
                            contactViewHolder.divider.setVisibility(View.GONE);
                        }

                        contactViewHolder.subText.setText("");
                        contactViewHolder.subText.setVisibility(View.GONE);

                        contactViewHolder.primaryText.setTextSize(fontSize);
                        contactViewHolder.primaryText.setTextColor(textColor);
                        contactViewHolder.primaryText.setVisibility(View.VISIBLE);

                        contactViewHolder.secondaryText.setText("");
                        contactViewHolder.secondaryText.setVisibility(View.GONE);

                        contactViewHolder.tertiaryText.setText("");
                        contactViewHolder.tertiaryText.setVisibility(View.GONE);

                        // Shows the ringtone's title; a newly picked one is set through ringtoneText.
                        ringtoneText = contactViewHolder.primaryText;
                        // A contact without a stored ringtone title shows the literal "Default
                        // ringtone".
                        ringtoneText.setText(ringtoneTitle == null ? "Default ringtone" : ringtoneTitle);
                        contactViewHolder.primaryText.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
            } else {
                // An unreadable position clears the icon, divider and all texts, so the recycled
                // row shows nothing stale.
                contactViewHolder.icon.setImageDrawable(null);
                contactViewHolder.divider.setVisibility(View.GONE);
                contactViewHolder.subText.setText("");
                contactViewHolder.primaryText.setText("");
                contactViewHolder.secondaryText.setText("");
                contactViewHolder.tertiaryText.setText("");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            final View itemView = layoutInflater.inflate(R.layout.item18, viewGroup, false);
            return new ContactViewHolder(itemView);
        }
    }

    /**
     * Holds the row views and handles taps and long presses; the action depends on the type of the
     * item at the row's position.
     */
    final class ContactViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        int pendingPosition = 0;
        ImageView icon;
        View divider;
        TextView subText;
        TextView primaryText;
        TextView secondaryText;
        TextView tertiaryText;

        public ContactViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            subText = (TextView) view.findViewById(R.id.subText);
            divider = view.findViewById(R.id.divider);

            // Size and colour are set once here, and the bind branches set them again for the
            // views they show.
            subText.setTextSize(fontSize);
            subText.setTextColor(textColor);

            primaryText = (TextView) view.findViewById(R.id.text1);
            primaryText.setTextSize(fontSize);
            primaryText.setTextColor(textColor);

            secondaryText = (TextView) view.findViewById(R.id.text2);
            secondaryText.setTextSize(fontSize);
            secondaryText.setTextColor(textColor);

            tertiaryText = (TextView) view.findViewById(R.id.text3);
            tertiaryText.setTextSize(fontSize);
            tertiaryText.setTextColor(textColor);

            // The whole row takes both listeners, so a tap anywhere on it counts.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getChildAdapterPosition returns -1 (NO_POSITION) for a view not yet bound, which the
            // guard below rejects.
            final int position = recyclerView.getChildAdapterPosition(view);
            if (adapter == null || adapter.items == null
                    || adapter.items.size() < position || position == -1) {
                return;
            }
            Object item = adapter.items.get(position);
            // 電話番号
            if (item != null && item instanceof CallStats) {
                final CallStats phone = (CallStats) item;
                // In profile mode a phone row offers copy and share through ContactOptionListener
                // instead of dialing.
                if (profileMode) {
                    final CharSequence[] items = new CharSequence[] {
                        getString(R.string.copy),
                        getString(R.string.share)
                    };
                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.selectDialogMess));
                    builder.setItems(items, new ContactOptionListener());
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    String name = "";
                    if (contact != null) {
                        name = contact.displayName;
                    }
                    // The display name goes along with the number; before the contact has loaded
                    // it is empty.
                    ContactUtils.callNumber(getActivity(), name, phone.number);
                }
            }
            // メールアドレス
            if (item != null && item instanceof EmailEntry) {
                final EmailEntry email = (EmailEntry) item;
                ContactUtils.sendEmail(getActivity(), new String[] {
                    email.address
                });
            }
            // 住所
            if (item != null && item instanceof AddressEntry) {
                final AddressEntry address = (AddressEntry) item;
                // 地図表示
                final String country =
                    address.country != null ? address.country : "";
                final String region =
                    address.region != null ? address.region : "";
                final String city =
                        address.city != null ? address.city : "";
                final String neighborhood =
                        address.neighborhood != null ? address.neighborhood : "";
                final String street =
                        address.street != null ? address.street : "";
                // The parts are joined with no separators in the order
                // ContactUtils.isJapaneseAddressOrder picks, and sent as a geo query: country,
                // region, city, neighborhood, street in that order, or the reverse. A failure to
                // open a map is reported and printed.
                if (ContactUtils.isJapaneseAddressOrder()) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("geo:0,0?q="
                                + Uri.encode(country + region + city
                                + neighborhood + street))));
                    } catch (final Exception e) {
                        ContactUtils.reportError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("geo:0,0?q="
                                    + Uri.encode(street + neighborhood + city
                                    + region + country))));
                    } catch (final Exception e) {
                        ContactUtils.reportError();
                        e.printStackTrace();
                    }
                }
            }
            // イベント
            if (item != null && item instanceof Email) {
                final Email event = (Email) item;
                final String label =
                    ContactUtils.getEventTypeLabel(getActivity(), event.type, event.label);
                // The calendar title is "<display name> <event label>".
                final String title = contact.displayName + " " + label;
                // An unparsable date gives no Calendar, and nothing happens on tap.
                final Calendar cal = ContactUtils.parseDate(event.startDate);
                if (cal != null) {
                    try {
                        // Opens a calendar editor for an all-day event recurring every year from
                        // the event date; a failure is reported and printed.
                        final Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        final long startTime = cal.getTimeInMillis();
                        intent.putExtra("beginTime", startTime);
                        intent.putExtra("allDay", true);
                        intent.putExtra("rrule", "FREQ=YEARLY");
                        intent.putExtra("title", title);
                        startActivity(intent);
                    } catch (final Exception e) {
                        ContactUtils.reportError();
                        e.printStackTrace();
                    }
                }
            }
            // ウェブサイト
            if (item != null && item instanceof AddressInfo) {
                final AddressInfo website = (AddressInfo) item;
                try {
                    // The URL is opened as given, without adding a scheme; any failure is reported
                    // and printed.
                    final Uri websiteUri = Uri.parse(website.url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, websiteUri);
                    startActivity(intent);
                } catch (final Exception e) {
                    ContactUtils.reportError();
                    e.printStackTrace();
                }
            }

            // グループ
            if (item != null && item instanceof ArrayList) {
                final ArrayList<GroupEntry> groups = (ArrayList<GroupEntry>) item;
                chooseAccountForGroups(groups);
            }

            // 着信音
            if (!profileMode) {
                if (item != null && item instanceof NameEntry) {
                    // The four labels become the single-choice list; their positions are the
                    // indexes RingtoneChoiceListener checks.
                    final String label1 = getString(R.string.selectRingtone);
                    final String label2 = getString(R.string.selectAlarm);
                    final String label3 = getString(R.string.selectNotification);
                    final String label4 = getString(R.string.selectMusic);
                    final String[] items = {
                            label1,
                            label2,
                            label3,
                            label4 };
                    // Reset to the first label because the dialog preselects index 0; without
                    // this, a choice left from an earlier dialog would be used when OK is pressed
                    // straight away.
                    selectedRingtoneType = label1;
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setSingleChoiceItems(items, 0, new RingtoneTypeSelector(items))
                        .setPositiveButton("OK", new RingtoneChoiceListener(items, (NameEntry) item))
                        .setNegativeButton("Cancel", new EmptyDialogListener()).show();
                }
            }
        }

        @Override
        public boolean onLongClick(final View view) {
            // Returning true consumes the long press, so the row's click action does not run as
            // well.
            final int position = recyclerView.getChildAdapterPosition(view);
            if (adapter != null && adapter.items != null
                    && adapter.items.size() >= position && position != -1) {
                Object item = adapter.items.get(position);
                // 電話番号
                if (!profileMode) {
                    if (item != null && item instanceof CallStats) {
                        final CallStats phone = (CallStats) item;

                        // Ten fixed actions, plus an eleventh block or unblock entry where number
                        // blocking is supported. Dialing prefixes follow after the fixed entries.
                        int statCount = 10;
                        if (ContactUtils.isBlockedNumberSupported()) {
                            statCount += 1;
                        }
                        final int fixedCount = statCount;
                        final List<PrefixEntry> prefixes = ContactUtils.getPrefixList();
                        // With blocking supported and two prefixes the array has 13 entries: fixed
                        // 0 to 10, prefixes at 11 and 12.
                        final CharSequence[] items = new CharSequence[statCount + prefixes.size()];
                        items[0] = getString(R.string.editPhoneNumber);
                        items[1] = getString(R.string.call);
                        items[2] = getString(R.string.editNumberBeforeCall);
                        items[3] = getString(R.string.sms);
                        items[4] = getString(R.string.copy);
                        items[5] = getString(R.string.deletePhoneNumber);

                        // Item 6 toggles the default number, so its text depends on the current
                        // flag.
                        if (phone != null && 1 == phone.defaultFlag) {
                            items[6] = getString(R.string.removeDefaultNumber);
                        } else {
                            items[6] = getString(R.string.setDefaultNumber);
                        }
                        if (ContactUtils.isPrefixNumber(getActivity(), null, phone.number)) {
                            items[7] = getString(R.string.prefixPhoneNumberMess);
                        } else {
                            items[7] = getString(R.string.notPrefixPhoneNumberMess);
                        }
                        items[8] = getString(R.string.shortcutCallMenuName);
                        items[9] = getString(R.string.shortcutSMSMenuName);
                        if (ContactUtils.isBlockedNumberSupported()) {
                            if (ContactUtils.isBlockCallNumberRegistered(phone.number)) {
                                items[10] = getString(R.string.removeBlockCall);
                            } else {
                                items[10] = getString(R.string.addBlockCall);
                            }
                        }

                        // When the default-prefix setting is on, the prefix equal to the default
                        // is shown as a "call without prefix" entry, since that prefix would be
                        // added anyway.
                        final boolean defaultCallPrefix = prefs.getBoolean(
                                "defaultPrefixSetting", false);
                        final PrefixEntry defaultPrefixEntry = ContactUtils.getDefaultPrefix(getActivity());
                        PrefixEntry prefixEntry = null;
                        for (int i = 0; i < prefixes.size(); i++) {
                            prefixEntry = prefixes.get(i);
                            if (defaultCallPrefix
                                && ContactUtils.isSamePrefix(defaultPrefixEntry, prefixEntry)) {
                                items[statCount + i] = getString(R.string.noPrefixCall);
                            } else {
                                items[statCount + i] =
                                    ContactUtils.getPrefixLabel(prefixEntry);
                            }
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(phone.number);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case 0:
                                    showPhoneDialog(contact.phones, phone);
                                    break;
                                case 1:
                                    ContactUtils.callNumber(getActivity(), contact.displayName, phone.number);
                                    break;
                                case 2:
                                    if (phone.number != null) {
                                        ContactUtils.editNumberBeforeCall(getActivity(), phone.number);
                                    } else {
                                        ContactUtils.showToast(
                                                getActivity(), getString(R.string.noPhoneNumberMess));
                                    }
                                    break;
                                case 3:
                                    ContactUtils.sendSms(getActivity(), phone.number);
                                    break;
                                case 4:
                                    final ClipboardManager cm =
                                     (ClipboardManager) getActivity()
                                     .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setPrimaryClip(
                                        ClipData.newPlainText(phone.number, phone.number));
                                    ContactUtils.showToast(getActivity(), phone.number);
                                    break;
                                case 5:
                                    confirmDeletePhones(contact.phones, phone, phone.number,
                                            getString(R.string.deleteTitle,
                                                      getString(R.string.phoneNumberName)));
                                    break;
                                case 6:
                                    // Passes "0" to clear the default flag when it is set and "1"
                                    // to set it otherwise, along with the data id and raw contact
                                    // id.
                                    if (1 == phone.defaultFlag) {
                                        setPhonePrimary(String.valueOf(phone.dataId), "0",
                                                String.valueOf(phone.rawContactId));
                                    } else {
                                        setPhonePrimary(String.valueOf(phone.dataId), "1",
                                                String.valueOf(phone.rawContactId));
                                    }
                                    break;
                                case 7:
                                    // Removes the prefix when the number already has one, and adds
                                    // it otherwise, matching the item 7 text chosen above.
                                    if (ContactUtils.isPrefixNumber(getActivity(), null, phone.number)) {
                                        ContactUtils.removePrefix(getActivity(), phone.number);
                                    } else {
                                        ContactUtils.addPrefix(getActivity(), phone.number);
                                    }
                                    break;
                                case 8:
                                    ContactUtils.createCallShortcut(getActivity(), contact, phone.number);
                                    break;
                                case 9:
                                    ContactUtils.createSmsShortcut(getActivity(), contact, phone.number);
                                    break;
                                default:
                                    // Blocking requires this app to be the default dialer. If it
                                    // is not, the default-apps settings screen opens (its
                                    // requestCode 0 is ignored by onActivityResult) and a toast
                                    // explains why.
                                    if (ContactUtils.isBlockedNumberSupported() && which == 10) {
                                        if (!ContactUtils.isDefaultDialer(getActivity())) {
                                            final Intent settingsIntent = new Intent(
                                                "android.settings.MANAGE_DEFAULT_APPS_SETTINGS");
                                            startActivityForResult(settingsIntent, 0);
                                            ContactUtils.showToast(
                                                    getActivity(), getString(R.string.noDefaultCallAppMess));
                                        } else {
                                            // After unblocking or blocking, the row's second text
                                            // view is updated directly, so the "(blocked)" suffix
                                            // changes without a reload.
                                            if (ContactUtils.isBlockCallNumberRegistered(phone.number)) {
                                                ContactUtils.unblockNumber(phone.number);
                                                ((TextView) view.findViewById(R.id.text2))
                                                    .setText(phone.number);
                                            } else {
                                                ContactUtils.addBlockedNumber(
                                                    getActivity(), contact.displayName, phone.number, false,
                                                    (TextView) view.findViewById(R.id.text2));
                                            }
                                        }
                                        break;
                                    }
                                    // Entries past the fixed ones map to prefixes: with fixedCount
                                    // 11, position 12 selects prefixes.get(1).
                                    PrefixEntry prefixEntry =
                                        prefixes.get(which - fixedCount);
                                    // For the default prefix with that setting on, the call goes
                                    // out without a prefix. Otherwise the prefix's outside and
                                    // other parts, with nulls made empty, and its zero-handling
                                    // settings go to callWithPrefix.
                                    if (defaultCallPrefix
                                        && ContactUtils.isSamePrefix(defaultPrefixEntry, prefixEntry)
                                        && contact != null) {
                                        ContactUtils.callWithoutPrefix(getActivity(),
                                                contact.displayName, phone.number, true);
                                    } else {
                                        final String outsidePrefix =
                                            prefixEntry.outsidePrefix != null
                                            ? prefixEntry.outsidePrefix : "";
                                        final String otherPrefix =
                                            prefixEntry.otherPrefix != null
                                            ? prefixEntry.otherPrefix : "";
                                        final boolean fromOutside =
                                            prefixEntry.outsideEnabled == 1;
                                        final int nationalZero = prefixEntry.nationalZero;
                                        if (contact != null) {
                                            ContactUtils.callWithPrefix(
                                                getActivity(), contact.displayName, fromOutside, outsidePrefix, otherPrefix,
                                                nationalZero, phone.number, prefixEntry.otherZero, prefixEntry.outsideZero);
                                        }
                                    }
                                    break;
                                }
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                // メールアドレス
                if (item != null && item instanceof EmailEntry) {
                    final EmailEntry email = (EmailEntry) item;
                    // Slot 4 is left null here and filled with the set-default or remove-default
                    // text just below.
                    final CharSequence[] items = new CharSequence[] {
                            getString(R.string.editEmail),
                            getString(R.string.email),
                            getString(R.string.copyEmail),
                            getString(R.string.deleteEmail),
                            null,
                            getString(R.string.shortcutMailMenuName)
                    };
                    if (email != null && 1 == email.defaultFlag) {
                        items[4] = getString(R.string.removeDefaultEmail);
                    } else {
                        items[4] = getString(R.string.setDefaultEmail);
                    }
                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(email.address);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                showEmailDialog(contact.emails, email);
                                break;
                            case 1:
                                ContactUtils.sendEmail(getActivity(),
                                    new String[] {
                                        email.address
                                    });
                                break;
                            case 2:
                                final ClipboardManager cm =
                                    (ClipboardManager) getActivity()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(email.address, email.address));
                                ContactUtils.showToast(getActivity(), email.address);
                                break;
                            case 3:
                                 confirmDeleteEmails(contact.emails, email, email.address,
                                        getString(
                                                R.string.deleteTitle,
                                                getString(R.string.emailName)));
                                 break;
                            case 4:
                                // Same toggle rule as for phones: "0" clears the default, "1" sets
                                // it.
                                if (1 == email.defaultFlag) {
                                    setEmailPrimary(String.valueOf(email.dataId), "0",
                                            String.valueOf(email.rawContactId));
                                } else {
                                    setEmailPrimary(String.valueOf(email.dataId), "1",
                                            String.valueOf(email.rawContactId));
                                }
                                break;
                            case 5:
                                ContactUtils.createMailShortcut(
                                     getActivity(), contact, email.address);
                                break;
                            default:
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                // IMアカウント
                if (item != null && item instanceof ImEntry) {
                    final ImEntry im = (ImEntry) item;
                    // IM rows offer edit, copy and delete, in that order, matching the switch
                    // below.
                    final CharSequence[] items = new CharSequence[3];
                    items[0] = getString(R.string.editIm);
                    items[1] = getString(R.string.copyIm);
                    items[2] = getString(R.string.deleteIm);

                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(im.data);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                showImDialog(contact.ims, im);
                                break;
                            case 1:
                                final ClipboardManager cm = (ClipboardManager) getActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(im.data, im.data));
                                ContactUtils.showToast(getActivity(), im.data);
                                break;
                            case 2:
                                confirmDeleteIms(contact.ims, im, im.data, getString(
                                        R.string.deleteTitle, getString(R.string.imName)));
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                // 住所
                if (item != null && item instanceof AddressEntry) {
                    final AddressEntry address = (AddressEntry) item;

                    // Collects every address of the contact whose comparison key equals the
                    // pressed one. The key is the formatted address, or else postcode, country,
                    // region, city, neighborhood and street concatenated. Null parts are appended
                    // as the text "null" on both sides, so the comparison stays consistent.
                    final List<AddressEntry> entries = contact.addresses;
                    final ArrayList<AddressEntry> addresses = new ArrayList<>();
                    if (entries != null) {
                        for (int i = 0; i < entries.size(); i++) {
                            if (address != null) {
                                final AddressEntry address2 = entries.get(i);
                                if (address2 != null) {
                                    final StringBuilder sb1 = new StringBuilder();
                                    String nameAsIs1 = "";
                                    if (!TextUtils.isEmpty(address.formattedAddress)) {
                                        nameAsIs1 = address.formattedAddress;
                                    } else {
                                        sb1.append(address.postcode);
                                        sb1.append(address.country);
                                        sb1.append(address.region);
                                        sb1.append(address.city);
                                        sb1.append(address.neighborhood);
                                        sb1.append(address.street);
                                        nameAsIs1 = sb1.toString();
                                    }
                                    final StringBuilder sb2 = new StringBuilder();
                                    String nameAsIs2 = "";
                                    if (!TextUtils.isEmpty(address2.formattedAddress)) {
                                        nameAsIs2 = address2.formattedAddress;
                                    } else {

                                        sb2.append(address2.postcode);
                                        sb2.append(address2.country);
                                        sb2.append(address2.region);
                                        sb2.append(address2.city);
                                        sb2.append(address2.neighborhood);
                                        sb2.append(address2.street);

                                        nameAsIs2 = sb2.toString();
                                    }
                                    if (nameAsIs1.equals(nameAsIs2)) {
                                        addresses.add(entries.get(i));
                                    }
                                }
                            }
                        }
                    }
                    // The chooser shows each matching entry's formatted address.
                    final CharSequence[] labels = new CharSequence[addresses.size()];
                    for (int i = 0; i < addresses.size(); i++) {
                        labels[i] = addresses.get(i).formattedAddress;
                    }
                    final CharSequence[] items = new CharSequence[3];
                    items[0] = getString(R.string.editAddress);
                    items[1] = getString(R.string.copyAddress);
                    items[2] = getString(R.string.deleteAddress);
                    // The dialog title is the formatted address, or else postcode, country, region,
                    // city and street joined without separators; the neighborhood is left out.
                    String nameAsIs = "";
                    if (!TextUtils.isEmpty(address.formattedAddress)) {
                        nameAsIs = address.formattedAddress;
                    } else {
                        final StringBuilder sb = new StringBuilder();

                        final String postcode =
                            address.postcode != null ? address.postcode : "";
                        final String country =
                            address.country != null ? address.country : "";
                        final String region =
                                address.region != null ? address.region : "";
                        final String city =
                            address.city != null ? address.city : "";
                        final String street =
                                address.street != null ? address.street : "";
                        sb.append(region);
                        sb.append(city);
                        sb.append(street);

                        nameAsIs = postcode + country + sb.toString();
                    }

                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(nameAsIs);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                // When several entries share the same key, the user picks which
                                // one to edit; with a single match it is edited directly.
                                if (addresses.size() > 1) {
                                    final AlertDialog.Builder builder2 =
                                        new AlertDialog.Builder(getActivity());
                                    builder2.setTitle(getString(R.string.selectEditAccountDialogMess));
                                    builder2.setItems(labels, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                showAddressDialog(contact.addresses, addresses.get(which));
                                            }
                                        });
                                    final AlertDialog alert2 = builder2.create();
                                    alert2.show();
                                } else {
                                    showAddressDialog(contact.addresses, address);
                                }
                                break;
                            case 1:
                                // Copy uses ContactUtils.formatAddress, not the dialog title, for
                                // the clipboard text and the toast.
                                final String formattedAddress = ContactUtils
                                    .formatAddress(address);
                                final ClipboardManager cm =
                                 (ClipboardManager) getActivity()
                                 .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(
                                     ClipData.newPlainText("address", formattedAddress));
                                ContactUtils.showToast(
                                    getActivity(), formattedAddress);
                                break;
                            case 2:
                                final String postcode =
                                    address.postcode != null ? address.postcode : "";
                                final String country =
                                        address.country != null ? address.country : "";
                                final String region =
                                        address.region != null ? address.region : "";
                                final String city =
                                    address.city != null ? address.city : "";
                                final String street =
                                    address.street != null ? address.street : "";
                                final String neighborhood =
                                        address.neighborhood != null ? address.neighborhood : "";
                                final StringBuilder sb = new StringBuilder();

                                // The delete confirmation label is postcode followed by the other
                                // parts in one order or its reverse.
                                if (ContactUtils.isJapaneseAddressOrder()) {
                                    sb.append(country);
                                    sb.append(region);
                                    sb.append(city);
                                    sb.append(neighborhood);
                                    sb.append(street);
                                } else {
                                    sb.append(street);
                                    sb.append(neighborhood);
                                    sb.append(city);
                                    sb.append(region);
                                    sb.append(country);
                                }
                                confirmDeleteAddresses(contact.addresses, address,
                                        postcode + sb.toString(), getString(R.string.deleteTitle,
                                                getString(R.string.addressName)));
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                // イベント
                if (item != null && item instanceof Email) {
                    final Email event = (Email) item;
                    final CharSequence[] items = new CharSequence[3];
                    items[0] = getString(R.string.editEvent);
                    items[1] = getString(R.string.copyEvent);
                    items[2] = getString(R.string.deleteEvent);

                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    // The raw stored date string is the title and the copied text, not the
                    // formatted one shown in the row.
                    builder.setTitle(event.startDate);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                // hasBirthday is passed along so the event dialog knows whether
                                // the contact already has a birthday among its events.
                                showEventDialog(contact.events, event,
                                        ContactUtils.hasBirthday(contact.events, event));
                                break;
                            case 1:
                                final ClipboardManager cm =
                                    (ClipboardManager) getActivity()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(event.startDate, event.startDate));
                                break;
                            case 2:
                                confirmDeleteEvents(contact.events, event, event.startDate, getString(R.string.deleteTitle,
                                        getString(R.string.eventName)));
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                // メモ
                if (item != null && item instanceof Recipient) {
                    final Recipient memo = (Recipient) item;
                    // Like binding, the memo menu appears only for memos with text.
                    if (!TextUtils.isEmpty(memo.text)) {
                        final CharSequence[] items = new CharSequence[3];
                        items[0] = getString(R.string.editMemo);
                        items[1] = getString(R.string.copyMemo);
                        items[2] = getString(R.string.deleteMemo);

                        final AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                        builder.setTitle(memo.text);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case 0:
                                    showMemoDialog(contact.notes, memo);
                                    break;
                                case 1:
                                    final ClipboardManager cm =
                                        (ClipboardManager) getActivity()
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setPrimaryClip(
                                            ClipData.newPlainText("Memo", memo.text));
                                    break;
                                case 2:
                                    confirmDeleteMemos(
                                            contact.notes, memo, memo.text, getString(
                                                    R.string.deleteTitle, getString(R.string.memoName)));
                                    break;
                                }
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                // ウェブサイト
                if (item != null && item instanceof AddressInfo) {
                    final AddressInfo website = (AddressInfo) item;
                    final CharSequence[] items = new CharSequence[3];
                    items[0] = getString(R.string.editWebSite);
                    items[1] = getString(R.string.copyWebSite);
                    items[2] = getString(R.string.deleteWebSite);

                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(website.url);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                showWebsiteDialog(contact.websites, website);
                                break;
                            case 1:
                                final ClipboardManager cm =
                                    (ClipboardManager) getActivity()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText(website.url, website.url));
                                break;
                            case 2:
                                confirmDeleteWebsites(contact.websites, website, website.url, getString(
                                        R.string.deleteTitle, getString(R.string.websiteName)));
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                // 組織
                if (item != null && item instanceof BaseContact) {
                    // formatOrganization gives one label that serves as the dialog title, the
                    // copied text and the delete prompt.
                    final BaseContact organization = (BaseContact) item;
                    final String label =
                            formatOrganization(organization);
                    final CharSequence[] items = new CharSequence[3];
                    items[0] = getString(R.string.editOrganization);
                    items[1] = getString(R.string.copyOrganization);
                    items[2] = getString(R.string.deleteOrganization);

                    final AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                    builder.setTitle(label);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                showOrganizationDialog(contact.organizations, organization);
                                break;
                            case 1:
                                final ClipboardManager cm =
                                    (ClipboardManager) getActivity()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText("organization", label));
                                break;
                            case 2:
                                confirmDeleteOrganizations(contact.organizations, organization,
                                        label, getString(
                                        R.string.deleteTitle, getString(R.string.organizationName)));
                                break;
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                // 着信音
                if (!profileMode) {
                    // The ringtone row's long press offers only a copy of the stored ringtone URI,
                    // or "Default ringtone" when there is none.
                    if (item != null && item instanceof NameEntry) {
                        final String ringtoneUri = ((NameEntry) item).ringtoneUri;
                        final CharSequence[] items = new CharSequence[1];
                        items[0] = getString(R.string.copy);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        builder.setTitle(ringtoneUri == null ? "Default ringtone" : ringtoneUri);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case 0:
                                    final ClipboardManager cm = (ClipboardManager) getActivity()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setPrimaryClip(
                                            ClipData.newPlainText(
                                                    ringtoneUri == null ? "Default ringtone" : ringtoneUri, ringtoneUri == null ? "Default ringtone" : ringtoneUri));
                                    break;
                                }
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

            // Returns true even when no menu was shown, so any long press on a row is consumed.
            return true;
        }
    }
}
