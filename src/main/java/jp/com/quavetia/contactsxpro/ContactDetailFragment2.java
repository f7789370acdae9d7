/*
 * Shows one contact's details in a scrolling screen and turns each entry into tap and long-press
 * actions. onCreate registers a content observer on the contacts URI that restarts loader 0, and
 * onActivityCreated starts that loader. Each result that reaches onLoadFinished replaces the
 * shared contact object and runs bindContact, which rebuilds the header and one section per kind
 * of data. With prefill arguments, onCreateView binds a partial contact before loading ends, and
 * the loaded flag keeps editing actions off until a real result arrives. onActivityResult saves
 * ringtone picks and passes photo results on, and onDestroy unregisters the observer and drops
 * views and data.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import jp.com.quavetia.contactsxpro.model.PhotoEntry;
import jp.com.quavetia.contactsxpro.model.PrefixEntry;
import jp.com.quavetia.contactsxpro.model.Recipient;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Implements the framework LoaderCallbacks as a raw type, so onLoadFinished receives a plain
 * Object and casts it to Map, while onCreateLoader still returns the typed loader. Loader id 0 is
 * the only id used: onActivityCreated initialises it, the content observer restarts it, and
 * onCreateLoader ignores the id and always builds a ContactDetailLoader for contactUri.
 */
public final class ContactDetailFragment2 extends ContactEditorFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Held only so onLoadFinished can tell whether the loader was reset. It is set in
     * onCreateLoader and cleared in onDestroy, and while it is null the reset test is skipped and
     * only a null result is ignored.
     */
    private ContactDetailLoader contactLoader = null;
    /**
     * Root view from onCreateView. bindContact, bindNicknames and setPhotoUri all look views up in
     * it, so they may only run between onCreateView and onDestroy, which sets it back to null.
     */
    protected View contentView = null;
    /**
     * Loading spinner container. onActivityCreated shows it only when no prefill data was bound,
     * and onLoadFinished hides it after a bound result; the null check there covers a result
     * arriving after onDestroy.
     */
    private LinearLayout progressLayout;
    /**
     * Container that bindContact clears and refills on every bind; afterwards its single child is
     * a newly inflated contact_detail_scroll_layout.
     */
    private ScrollView scrollView = null;
    /**
     * Text view of the sound row that bindContact built last. onActivityResult writes the title of
     * a newly picked ringtone into it, so the row shows the new choice straight away; it is null
     * until a sound row exists and again after onDestroy.
     */
    private TextView ringtoneText = null;
    /**
     * Nickname list as returned by distinctNicknames. bindContact stores it here so that
     * bindNicknames can read it without taking a parameter.
     */
    private ArrayList<Note> nicknames2 = null;
    private String unusedText = null;
    private String unusedLabel = null;
    /**
     * Observer for ContactsQuery.CONTACTS_URI. It is made and registered in onCreate and
     * unregistered in onDestroy, and its only effect is to restart loader 0.
     */
    private ContentObserver contactObserver = null;

    TextView spareView = null;
    TextView placeholderView = null;
    boolean pendingFlag = false;

    /**
     * Base text size from the fontsize preference, default 18. It is passed to setTextSize
     * unchanged, so it is read in that method's default unit, scaled pixels, for the name and
     * every entry row.
     */
    private int fontSize = 0;
    /**
     * Smaller size for the furigana and nickname lines, derived once in onCreate from fontSize. It
     * is a long because Math.round of a double returns long, and it is cast to float where it is
     * used.
     */
    private long subFontSize = 0;
    /**
     * From the dispPhoto preference, default true. bindContact shows the small star beside the
     * photo only when this and starredState are both true; this flag does not hide the photo
     * itself.
     */
    private boolean showPhoto = false;
    /**
     * Colour for all text drawn by bindContact and bindNicknames. onCreate sets it to the
     * key_test_color2 preference (default white) under theme "2" and to black under every other
     * theme.
     */
    private int textColor = 0;

    /**
     * Copy of the HAS_DATA argument, which only newInstanceWithData sets. When true, onCreateView
     * binds a prefilled contact at once and onActivityCreated leaves the progress view hidden.
     */
    private boolean hasData = false;
    /**
     * Set true by the first result in onLoadFinished and never reset here. Rows bound before that
     * get no long-press handler, and the edit button, add button, photo dialog and group row
     * ignore taps. Prefilled entries carry only their value field, without the dataId and
     * rawContactId that the edit and default actions pass on.
     */
    private boolean loaded = false;
    /**
     * Picks the placeholder when the contact has no usable photo URI: "0", "1" and "2" select
     * three different drawables, and any other value leaves whatever image the view already shows.
     * onCreate reads it from the defaultPicture preference, default "0".
     */
    String defaultPicture = "0";
    SharedPreferences prefs;

    /**
     * Starts out holding a resource id, but onCreate replaces it with a colour: the
     * key_test_color7 preference, falling back to the integer value of that resource. It is used
     * only as the background behind the placeholder for defaultPicture "2".
     */
    private int defaultProfileColor = R.integer.default_profile_color_gray;

    /**
     * From the PROFILE_FLAG argument. When true, the star, edit and add buttons are hidden, the
     * group and sound sections turn invisible, phone and photo taps open the copy/share dialog,
     * and phone rows get no long-press menu. starredState is also not recomputed, and the options
     * menu holds only copy and share.
     */
    private boolean profileFlag = false;
    /**
     * This field and the two account fields below are copied from the IS_GROUP_MEMBER,
     * ACCOUNT_TYPE and ACCOUNT_NAME arguments in onCreateView. A fragment from newInstance leaves
     * them false and null.
     */
    private boolean groupMember = false;
    private String accountType = null;
    private String accountName = null;
    /**
     * Reset to the first label of the sound choice list each time a sound row's dialog opens,
     * matching the preselected item 0 of that list.
     */
    String selectedRingtone = null;
    /**
     * Toolbar from the inflated layout. onCreateView installs it as the support action bar, so the
     * options menu built in onCreateOptionsMenu is attached to it.
     */
    private Toolbar toolbar = null;

    /**
     * Loader result handler. A result is dropped when the loader has been reset or the map is
     * null. Otherwise loaded is set before bindContact, so the rows that bind builds already get
     * their long-press handlers, and the progress view is hidden afterwards. Each later result,
     * such as one after the observer restarts the loader, rebinds the whole screen the same way.
     */
    @Override
    public final void onLoadFinished(final Loader loader, final Object d) {
        Map data = (Map) d;
        // && binds tighter than ||, so this reads as (loader held and reset) or (data null). A
        // null map is always ignored, and a reset loader is ignored only while contactLoader still
        // refers to it.
        if (this.contactLoader != null && this.contactLoader.isReset() || data == null) return;
        this.loaded = true;
        // The ContactBook stored under "DATA" replaces the inherited contact wholesale, including
        // any prefilled one from onCreateView. A map without that key gives null, and bindContact
        // then shows only the empty scroll layout.
        this.contact = (ContactBook) data.get("DATA");
        bindContact();
        if (this.progressLayout != null) this.progressLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the display settings once per fragment instance, so a changed preference shows only in
     * a fragment created later. It also creates the content observer here rather than with the
     * view, so registration lasts from onCreate to onDestroy.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactUtils.applyStatusBarStyle(this.getActivity(), ContactUtils.getStatusBarColor(this.getActivity()));
        // Needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment; without it the star, edit, delete, share and shortcut items would not be
        // offered.
        this.setHasOptionsMenu(true);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.fontSize = this.prefs.getInt("fontsize", 18);
        String themeKey = ContactsApplication.getInstance().getThemeType();
        if ("2".equals(themeKey)) {
            this.textColor = this.prefs.getInt("key_test_color2", Color.WHITE);
        } else {
            // Only theme "2" reads a user-chosen text colour.
            this.textColor = Color.BLACK;
        }
        // fontSize times 0.66, rounded half up: the default 18 gives 11.88, which becomes 12, and
        // 20 gives 13.2, which becomes 13.
        this.subFontSize = Math.round((double) this.fontSize * 0.66D);
        this.showPhoto = this.prefs.getBoolean("dispPhoto", true);
        this.defaultPicture = this.prefs.getString("defaultPicture", "0");
        // The resource value is only the fallback for a missing key_test_color7 preference, so the
        // resource id the field started with never remains as the final value.
        this.defaultProfileColor = this.prefs.getInt("key_test_color7", getResources().getInteger(R.integer.default_profile_color_gray));
        // The Handler is created on the thread running onCreate, the main thread, so onChange runs
        // there and may touch the LoaderManager. Each change restarts loader 0, which drops any
        // load in progress and leads to a new onCreateLoader and onLoadFinished. An
        // IllegalStateException from getLoaderManager or restartLoader is printed, and that change
        // is then not reloaded.
        this.contactObserver = new ContentObserver(new Handler()) {
            @Override
            public final void onChange(final boolean selfChange) {
                super.onChange(selfChange);
                try {
                    ContactDetailFragment2.this.getLoaderManager()
                            .restartLoader(0, null, ContactDetailFragment2.this);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };
        // Registration goes through ContactUtils with ContactsQuery.CONTACTS_URI, while onDestroy
        // unregisters through the activity's ContentResolver directly.
        ContactUtils.registerContentObserver(this.getActivity(), this.contactObserver, ContactsQuery.CONTACTS_URI);
    }


    /**
     * Inflates contact_detail2, wires the toolbar, the themed edit, add and share buttons and the
     * header click, and reads the arguments. With HAS_DATA it builds and binds a prefilled contact
     * at once, so the header and first sections show while the loader runs. Both factory methods
     * set arguments; a fragment without them would throw when the bundle is read.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.contentView = inflater.inflate(R.layout.contact_detail2, container, false);

        this.toolbar = (Toolbar) this.contentView.findViewById(R.id.toolbar);
        ContactUtils.setupToolbar(this.getActivity(), this.toolbar, null);
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(this.toolbar);

        // The base layout gets a top margin equal to the status bar height so its content starts
        // below the bar. The margin is written into the existing layout params object rather than
        // into new params.
        final RelativeLayout baseLayout = (RelativeLayout) this.contentView.findViewById(R.id.baseLayout);
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) baseLayout.getLayoutParams();
        mlp.setMargins(0, ContactUtils.getStatusBarHeight(this.getActivity()), 0, 0);

        if (AppConstants.debugEnabled) {
            this.contentView.findViewById(R.id.secondBaseLayout);
            if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                this.getActivity();
                ContactsApplication.getInstance();
            } else {
                this.getActivity();
            }
        }
        this.scrollView = (ScrollView) this.contentView.findViewById(R.id.scroll);
        final Bundle bundle = this.getArguments();
        this.contactUri = bundle.getString("URI");
        this.profileFlag = bundle.getBoolean("PROFILE_FLAG");
        this.groupMember = bundle.getBoolean("IS_GROUP_MEMBER");
        this.accountType = bundle.getString("ACCOUNT_TYPE");
        this.accountName = bundle.getString("ACCOUNT_NAME");

        // The three header buttons are themed the same way: "0" and unknown themes use blue
        // images, "1" pink ones, and "2" a neutral image under the accent colour filter. With
        // tinting enabled an image resource plus the theme tint is set, otherwise a selector
        // drawable becomes the background. Only theme "2" colours the base layout with the header
        // colour; the others use white.
        final ImageView edit = (ImageView) this.contentView.findViewById(R.id.edit);
        String themeKey = ContactsApplication.getInstance().getThemeType();
        if ("0".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                edit.setImageResource(R.drawable.ic_edit_blue);
                ContactUtils.tintView(edit, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                edit.setBackgroundResource(R.drawable.selector_edit_blue);
            }
            baseLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.white));
        } else if ("1".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                edit.setImageResource(R.drawable.ic_edit_pink);
                ContactUtils.tintView(edit, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                edit.setBackgroundResource(R.drawable.selector_edit_pink);
            }
            baseLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.white));
        } else if ("2".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                edit.setImageResource(R.drawable.ic_edit);
                ContactUtils.tintView(edit, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                edit.setBackgroundResource(R.drawable.selector_edit_blue);
            }
            edit.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
            baseLayout.setBackgroundColor(ContactsApplication.getInstance().headerColor);
        } else {
            if (ContactUtils.isTintEnabled()) {
                edit.setImageResource(R.drawable.ic_edit_blue);
                ContactUtils.tintView(edit, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                edit.setBackgroundResource(R.drawable.selector_edit_blue);
            }
            baseLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.white));
        }
        // Edit taps are ignored until loaded is true, so showEditMenu never runs on the prefilled
        // contact.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (!ContactDetailFragment2.this.loaded) return;
                ContactDetailFragment2.this.showEditMenu();
            }
        });
        // The names area shares the photo's click handler, so tapping the name opens the same
        // dialog as tapping the photo, with the same loaded and profile checks.
        final RelativeLayout names = (RelativeLayout) this.contentView.findViewById(R.id.names);
        this.bindPhotoClick(names);
        final ImageView add = (ImageView) this.contentView.findViewById(R.id.add);
        themeKey = ContactsApplication.getInstance().getThemeType();
        if ("0".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                add.setImageResource(R.drawable.ic_add_blue);
                ContactUtils.tintView(add, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                add.setBackgroundResource(R.drawable.selector_add_blue);
            }
        } else if ("1".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                add.setImageResource(R.drawable.ic_add_pink);
                ContactUtils.tintView(add, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                add.setBackgroundResource(R.drawable.selector_add_pink);
            }
        } else if ("2".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                add.setImageResource(R.drawable.ic_add);
                ContactUtils.tintView(add, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                add.setBackgroundResource(R.drawable.selector_add_blue);
            }
            add.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
        } else {
            if (ContactUtils.isTintEnabled()) {
                add.setImageResource(R.drawable.ic_add_blue);
                ContactUtils.tintView(add, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                add.setBackgroundResource(R.drawable.selector_add_blue);
            }
        }
        // Same guard as the edit button: showAddMenu runs only after the first load result.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (!ContactDetailFragment2.this.loaded) return;
                ContactDetailFragment2.this.showAddMenu();
            }
        });
        final ImageView share = (ImageView) this.contentView.findViewById(R.id.share);
        themeKey = ContactsApplication.getInstance().getThemeType();
        if ("0".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                share.setImageResource(R.drawable.ic_share_blue);
                ContactUtils.tintView(share, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                share.setBackgroundResource(R.drawable.selector_share_blue);
            }
        } else if ("1".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                share.setImageResource(R.drawable.ic_share_pink);
                ContactUtils.tintView(share, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                share.setBackgroundResource(R.drawable.selector_share_pink);
            }
        } else if ("2".equals(themeKey)) {
            if (ContactUtils.isTintEnabled()) {
                share.setImageResource(R.drawable.ic_share);
                ContactUtils.tintView(share, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                share.setBackgroundResource(R.drawable.selector_share_blue);
            }
            share.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
        } else {
            if (ContactUtils.isTintEnabled()) {
                share.setImageResource(R.drawable.ic_share_blue);
                ContactUtils.tintView(share, ContactUtils.getThemeColor(this.getActivity()));
            } else {
                share.setBackgroundResource(R.drawable.selector_share_blue);
            }
        }
        // Share has no loaded guard, so it can run before the first result with contactUri and the
        // current contact object, which may then be the prefilled one.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                ContactUtils.shareContact(ContactDetailFragment2.this.getActivity(), ContactDetailFragment2.this.contactUri,
                        ContactDetailFragment2.this.contact);
            }
        });
        // false means no prefill: the screen stays empty behind the progress view until
        // onLoadFinished binds the first result.
        this.progressLayout = (LinearLayout) this.contentView.findViewById(R.id.linlaHeaderProgress);
        this.hasData = this.getArguments().getBoolean("HAS_DATA");
        // Prefill path: builds a minimal ContactBook from the arguments so the header and the
        // first sections show at once. Each list item gets only its value, and every other field
        // keeps its default until the loader's result replaces this object.
        if (this.hasData) {
            this.contact = new ContactBook();
            // Prefilled photo: one PhotoEntry holding only the THUMBNAIL string, so bindContact
            // can show the thumbnail. A null or empty THUMBNAIL falls through to the placeholder
            // chosen by defaultPicture.
            final List<PhotoEntry> photo = new ArrayList<>();
            final PhotoEntry photoEntry = new PhotoEntry();
            photoEntry.photoUri = this.getArguments().getString("THUMBNAIL");
            photo.add(photoEntry);
            this.contact.photos = photo;
            // Only exactly "1" counts as starred; null or any other string gives false. Outside
            // profile mode bindContact replaces this with isStarred, so the argument decides the
            // star only while profileFlag is set.
            this.starredState = "1".equals(this.getArguments().getString("STARRED"));
            this.contact.displayName = this.getArguments().getString("NAME");
            this.contact.phoneticFamilyName = this.getArguments().getString("FURIGANA_SEI");
            this.contact.phoneticGivenName = this.getArguments().getString("FURIGANA_NA");
            // Each list argument is optional. A null list leaves that field of the new ContactBook
            // at its default, and bindContact's distinct helper for that kind receives whatever
            // that default is.
            final ArrayList<String> nickname = this.getArguments().getStringArrayList("NICKNAME");
            if (nickname != null) {
                final ArrayList<Note> nicknames = new ArrayList<>();
                for (int i = 0; i < nickname.size(); i++) {
                    final Note note = new Note();
                    note.name = nickname.get(i);
                    nicknames.add(note);
                }
                this.contact.nicknames = nicknames;
            }
            final ArrayList<String> phoneNo = this.getArguments().getStringArrayList("PHONE_NO");
            if (phoneNo != null) {
                final ArrayList<CallStats> phones = new ArrayList<>();
                for (int i2 = 0; i2 < phoneNo.size(); i2++) {
                    final CallStats callStats = new CallStats();
                    callStats.number = phoneNo.get(i2);
                    phones.add(callStats);
                }
                this.contact.phones = phones;
            }
            final ArrayList<String> email = this.getArguments().getStringArrayList("EMAIL");
            if (email != null) {
                final ArrayList<EmailEntry> emails = new ArrayList<>();
                for (int i3 = 0; i3 < email.size(); i3++) {
                    final EmailEntry emailEntry = new EmailEntry();
                    emailEntry.address = email.get(i3);
                    emails.add(emailEntry);
                }
                this.contact.emails = emails;
            }
            // Binds before onActivityCreated starts the loader, so the prefilled sections appear
            // first. loaded is still false here, so none of these rows get long-press menus.
            this.bindContact();
        }
        // Profile screens hide the star, edit and add buttons but keep share. INVISIBLE keeps
        // their space, so the header layout does not shift.
        if (this.profileFlag) {
            final ImageView starred = this.contentView == null ? null : (ImageView) this.contentView.findViewById(R.id.starred);
            if (starred != null) starred.setVisibility(View.INVISIBLE);
            if (edit != null) edit.setVisibility(View.INVISIBLE);
            if (add != null) add.setVisibility(View.INVISIBLE);
        }
        return this.contentView;
    }

    /**
     * Shows the progress view only when nothing was prefilled, then initialises loader 0. If the
     * loader already exists, for example when the view is recreated while the fragment lives on,
     * initLoader reuses it and its last result reaches onLoadFinished again. An
     * IllegalStateException from the LoaderManager is printed and no load starts.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!this.hasData) this.progressLayout.setVisibility(View.VISIBLE);
        try {
            this.getLoaderManager()
                    .initLoader(0, null, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * id and args are ignored: every loader is a new ContactDetailLoader for the current
     * contactUri with 0L as its third argument. The instance is kept for the isReset test in
     * onLoadFinished.
     */
    @Override
    public final Loader<Map<String, Object>> onCreateLoader(final int id, final Bundle args) {
        this.contactLoader = new ContactDetailLoader(this.getActivity(), this.contactUri, 0L);
        return this.contactLoader;
    }

    /**
     * Nothing is released here; the bound views keep the last contact until a new result arrives
     * or onDestroy runs.
     */
    @Override
    public final void onLoaderReset(final Loader loader) {
    }

    /**
     * Rebuilds the screen from the contact field and the display settings. It clears the scroll
     * view, fills the header, then adds phones, emails, IMs, addresses, events, memos, websites
     * and organizations, each passed through its distinct helper and shown only when something
     * remains. Then come the group row, which always appears, and a sound section built from the
     * photo entries. Rows get tap handlers at once but long-press menus only when loaded is true,
     * the section icon only on the first row, and a divider after every row.
     */
    private void bindContact() {
        final LayoutInflater inflater = LayoutInflater.from(ContactsApplication.getInstance());
        // Rows and the scroll layout are inflated with the application context and no parent, so
        // the layout_ attributes on each inflated root are not applied; the container gives it
        // default params when it is added.
        final LinearLayout linlaHeaderImage = (LinearLayout) inflater.inflate(R.layout.contact_detail_scroll_layout, null);
        // Clearing first means every bind starts from a freshly inflated layout, and rows from an
        // earlier bind are not kept alongside the new ones.
        this.scrollView.removeAllViews();
        final ScrollView scrollView2 = this.scrollView;
        scrollView2.addView(linlaHeaderImage);
        // A null contact leaves just the empty scroll layout and skips everything else, the header
        // included.
        if (this.contact != null) {
            final Context dpContext = this.getActivity();
            // 10 dp converted to pixels for this screen's density, used as the left and right
            // inset of every divider that addDivider draws.
            final int leftMargin = ContactUtils.dpToPx(dpContext, 10);
            final ImageView image = (ImageView) this.contentView.findViewById(R.id.photo);
            ContactUtils.setTransitionName(image, this.getString(R.string.trans_name));
            // Only the first photo entry is consulted: a non-empty photoUri is shown, otherwise
            // defaultPicture selects a placeholder. Setting the URI to null first makes ImageView
            // reload even when the new URI string equals the one already shown, as happens on a
            // rebind after a reload.
            if (this.contact.photos != null && !this.contact.photos.isEmpty()
                    && !TextUtils.isEmpty(this.contact.photos.get(0).photoUri)) {
                image.setImageURI(null);
                image.setImageURI(Uri.parse(this.contact.photos.get(0).photoUri));
            } else if ("0".equals(this.defaultPicture)) {
                image.setImageResource(R.drawable.ic_contact_picture_holo_light_small);
            } else if ("1".equals(this.defaultPicture)) {
                image.setImageResource(R.drawable.ic_contact_picture_holo_dark_small);
            } else if ("2".equals(this.defaultPicture)) {
                image.setImageResource(R.drawable.profile_man5);
                image.setBackgroundColor(this.defaultProfileColor);
            }
            // The photo gets the same handler as the names area, and it does nothing until loaded
            // is true.
            this.bindPhotoClick(image);
            // Outside profile mode the star state always comes from isStarred on the current
            // contact, replacing the value taken from the STARRED argument during prefill.
            if (!this.profileFlag) this.starredState = this.isStarred();
            final ImageView leftStar = (ImageView) this.contentView.findViewById(R.id.leftStar);
            // The small star beside the photo appears only when photos are shown and
            // starredState is true. Otherwise it stays INVISIBLE and keeps its space.
            if (this.showPhoto && this.starredState) {
                leftStar.setVisibility(View.VISIBLE);
                String themeKey = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey)) {
                    leftStar.setImageResource(R.drawable.ic_left_star);
                } else if ("1".equals(themeKey)) {
                    leftStar.setImageResource(R.drawable.ic_left_star_pink);
                } else if ("2".equals(themeKey)) {
                    leftStar.setImageResource(R.drawable.ic_left_star);
                    leftStar.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
                } else {
                    leftStar.setImageResource(R.drawable.ic_left_star);
                }
            } else leftStar.setVisibility(View.INVISIBLE);
            // The star button follows the same theme scheme as the header buttons. For theme "2" a
            // colour filter is set here from isStarred, and updateStarred below sets it again from
            // starredState, whose result then stands.
            final ImageView starred = (ImageView) this.contentView.findViewById(R.id.starred);
            String themeKey = ContactsApplication.getInstance().getThemeType();
            if ("0".equals(themeKey)) {
                if (ContactUtils.isTintEnabled()) {
                    starred.setImageResource(R.drawable.ic_starred_blue);
                    ContactUtils.tintView(starred, ContactUtils.getThemeColor(this.getActivity()));
                } else {
                    starred.setBackgroundResource(R.drawable.starred_button_blue);
                }
            } else if ("1".equals(themeKey)) {
                if (ContactUtils.isTintEnabled()) {
                    starred.setImageResource(R.drawable.ic_starred_pink);
                    ContactUtils.tintView(starred, ContactUtils.getThemeColor(this.getActivity()));
                } else {
                    starred.setBackgroundResource(R.drawable.starred_button_pink);
                }
            } else if ("2".equals(themeKey)) {
                if (ContactUtils.isTintEnabled()) {
                    starred.setImageResource(R.drawable.ic_starred);
                    ContactUtils.tintView(starred, ContactUtils.getThemeColor(this.getActivity()));
                } else {
                    starred.setBackgroundResource(R.drawable.starred_button);
                }
                if (this.isStarred())
                    starred.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
                else starred.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.darkGray), PorterDuff.Mode.SRC_IN);
            } else {
                if (ContactUtils.isTintEnabled()) {
                    starred.setImageResource(R.drawable.ic_starred_blue);
                    ContactUtils.tintView(starred, ContactUtils.getThemeColor(this.getActivity()));
                } else {
                    starred.setBackgroundResource(R.drawable.starred_button_blue);
                }
            }
            // The star listener has no loaded guard, so starring also works on the prefilled
            // screen before the first load result.
            starred.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The new state is the inverse of the view's selected state. updateStarred
                    // recolours the star at once, and toggleStarred carries the change on.
                    final boolean flag = !starred.isSelected();
                    ContactDetailFragment2.this.updateStarred(flag, starred);
                    ContactDetailFragment2.this.toggleStarred();
                }
            });
            // Brings the view's selected state and colour in line with starredState, so the first
            // tap in the listener above moves it to the opposite state.
            this.updateStarred(this.starredState, starred);
            final TextView name = (TextView) this.contentView.findViewById(R.id.name);
            name.setText(this.contact.displayName);
            name.setTextSize((float) this.fontSize);
            name.setTextColor(this.textColor);
            String s = "";
            String s2 = "";
            // Null phonetic parts become empty strings, and the two are joined without a
            // separator: "Yamada" and "Taro" show as "YamadaTaro", and a contact with neither
            // shows an empty line.
            if (this.contact.phoneticFamilyName != null) s = this.contact.phoneticFamilyName;
            if (this.contact.phoneticGivenName != null) s2 = this.contact.phoneticGivenName;
            final TextView furigana = (TextView) this.contentView.findViewById(R.id.furigana);
            furigana.setText(s + s2);
            furigana.setTextSize((float) this.subFontSize);
            furigana.setTextColor(this.textColor);
            // With the phonetic setting off the furigana line is set to GONE, so it takes no space
            // in the header.
            if (!ContactUtils.isPhoneticNameEnabled(ContactsApplication.getInstance().furiganaEnabled))
                furigana.setVisibility(View.GONE);
            // Nicknames are deduplicated before display, and the result is stored in nicknames2
            // because bindNicknames reads it from there.
            this.nicknames2 = this.distinctNicknames(this.contact.nicknames);
            this.bindNicknames();
            // Phones are deduplicated, then sorted in place by ContactUtils.sortPhones. The first
            // row after sorting is the one that gets the section icon and can carry the default
            // marker.
            final ArrayList<CallStats> phones = this.distinctPhones(this.contact.phones);
            ContactUtils.sortPhones(phones);
            int i = 0;
            // With no phones the heading, divider and list keep whatever visibility the layout
            // gives them; they are made visible only inside this branch.
            if (phones.size() > 0) {
                final TextView call = (TextView) this.contentView.findViewById(R.id.call);
                final View callDivider = this.contentView.findViewById(R.id.callDivider);
                String themeKey2 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey2)) {
                    call.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    callDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey2)) {
                    call.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    callDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey2)) {
                    call.setTextColor(ContactsApplication.getInstance().accentColor);
                    callDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    call.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    callDivider.setBackgroundResource(R.color.deepskyblue);
                }
                call.setVisibility(View.VISIBLE);
                callDivider.setVisibility(View.VISIBLE);
                LinearLayout callLayout = (LinearLayout) this.contentView.findViewById(R.id.callLayout);
                callLayout.setVisibility(View.VISIBLE);
                // One item5 row per phone in sorted order. The number and its label both use
                // fontSize and textColor, so the label under the number is as large as the number.
                while (i < phones.size()) {
                    final RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(item);
                    final TextView text = (TextView) item.findViewById(R.id.text);
                    text.setTextSize((float) this.fontSize);
                    text.setTextColor(this.textColor);
                    final TextView subtext = (TextView) item.findViewById(R.id.subText);
                    subtext.setTextSize((float) this.fontSize);
                    subtext.setTextColor(this.textColor);
                    final CallStats phone = phones.get(i);
                    // In profile mode tapping a number opens the copy/share dialog instead of
                    // calling. Otherwise it calls through ContactUtils.callNumber with the display
                    // name and this row's number.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            if (ContactDetailFragment2.this.profileFlag) {
                                ContactDetailFragment2.this.showCopyShareDialog();
                                return;
                            }
                            ContactUtils.callNumber(ContactDetailFragment2.this.getActivity(),
                                    ContactDetailFragment2.this.contact.displayName, phone.number);
                        }
                    });
                    // Phone long-press menus need a loaded, non-profile screen. Prefilled rows set
                    // only number, while the default action below passes dataId and rawContactId.
                    if (!this.profileFlag && this.loaded) {
                        item.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                // The menu is built when the long press happens, so the prefix
                                // list, blocking state and default prefix are read fresh each
                                // time. index is the count of fixed items: 11 when number blocking
                                // is supported, 10 otherwise, and the prefixes follow. With
                                // blocking supported and two prefixes the menu has 13 items, 0 to
                                // 10 fixed and 11 and 12 for the prefixes.
                                final List prefixes = ContactUtils.getPrefixList();
                                final int index;
                                if (ContactUtils.isBlockedNumberSupported()) {
                                    index = 11;
                                } else {
                                    index = 10;
                                }
                                final CharSequence[] array = new CharSequence[prefixes.size() + index];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editPhoneNumber);
                                array[1] = ContactDetailFragment2.this.getString(R.string.call);
                                array[2] = ContactDetailFragment2.this.getString(R.string.editNumberBeforeCall);
                                array[3] = ContactDetailFragment2.this.getString(R.string.sms);
                                array[4] = ContactDetailFragment2.this.getString(R.string.copy);
                                array[5] = ContactDetailFragment2.this.getString(R.string.deletePhoneNumber);
                                // Label and action for position 6 both test defaultFlag == 1. The item
                                // clears the default when it is set and sets it otherwise.
                                if (phone != null && 1 == phone.defaultFlag) {
                                    array[6] = ContactDetailFragment2.this.getString(R.string.removeDefaultNumber);
                                } else {
                                    array[6] = ContactDetailFragment2.this.getString(R.string.setDefaultNumber);
                                }
                                // isPrefixNumber is asked again when item 7 is picked, so the
                                // action follows the state at that moment rather than the label
                                // shown.
                                if (ContactUtils.isPrefixNumber(ContactDetailFragment2.this.getActivity(), null, phone.number)) {
                                    array[7] = ContactDetailFragment2.this.getString(R.string.prefixPhoneNumberMess);
                                } else {
                                    array[7] = ContactDetailFragment2.this.getString(R.string.notPrefixPhoneNumberMess);
                                }
                                array[8] = ContactDetailFragment2.this.getString(R.string.shortcutCallMenuName);
                                array[9] = ContactDetailFragment2.this.getString(R.string.shortcutSMSMenuName);
                                // Item 10 exists only when blocking is supported, and then reads
                                // remove or add depending on whether the number is already
                                // registered as blocked.
                                if (ContactUtils.isBlockedNumberSupported()) {
                                    if (ContactUtils.isBlockCallNumberRegistered(phone.number)) {
                                        array[10] = ContactDetailFragment2.this.getString(R.string.removeBlockCall);
                                    } else {
                                        array[10] = ContactDetailFragment2.this.getString(R.string.addBlockCall);
                                    }
                                }
                                // When defaultPrefixSetting is on, the entry matching the default
                                // prefix is labelled noPrefixCall. Picking it calls through
                                // callWithoutPrefix instead of callWithPrefix.
                                final SharedPreferences prefs = ContactDetailFragment2.this.prefs;
                                final boolean defaultPrefixSetting = prefs.getBoolean("defaultPrefixSetting", false);
                                final PrefixEntry defaultPrefix = ContactUtils.getDefaultPrefix(ContactDetailFragment2.this.getActivity());
                                // Prefix i goes to item index + i: with index 10 the first prefix
                                // is item 10, with index 11 it is item 11.
                                for (int i = 0; i < prefixes.size(); ++i) {
                                    final PrefixEntry prefixEntry = (PrefixEntry) prefixes.get(i);
                                    if (defaultPrefixSetting && ContactUtils.isSamePrefix(defaultPrefix, prefixEntry)) {
                                        array[index + i] = ContactDetailFragment2.this.getString(R.string.noPrefixCall);
                                    } else {
                                        array[index + i] = ContactUtils.getPrefixLabel(prefixEntry);
                                    }
                                }
                                // The dialog is titled with the raw number, and its item order
                                // must match the switch below position by position.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                builder.setTitle(phone.number);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        // Cases 0 to 9 are the fixed items; default covers item 10
                                        // and every prefix item.
                                        switch (which) {
                                            case 0: {
                                                // The edit dialog receives the full contact.phones
                                                // list, not the deduplicated and sorted copy,
                                                // together with the tapped entry.
                                                ContactDetailFragment2.this.showPhoneDialog(
                                                        ContactDetailFragment2.this.contact.phones, phone);
                                                return;
                                            }
                                            case 1: {
                                                ContactUtils.callNumber(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.contact.displayName, phone.number);
                                                return;
                                            }
                                            case 2: {
                                                // A null number shows the noPhoneNumberMess toast
                                                // instead of opening the pre-call editor.
                                                if (phone.number != null) {
                                                    ContactUtils.editNumberBeforeCall(ContactDetailFragment2.this.getActivity(), phone.number);
                                                    return;
                                                }
                                                ContactUtils.showToast(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.getString(R.string.noPhoneNumberMess));
                                                return;
                                            }
                                            case 3: {
                                                ContactUtils.sendSms(ContactDetailFragment2.this.getActivity(), phone.number);
                                                return;
                                            }
                                            case 4: {
                                                // The number is both the clip label and the clip
                                                // text, and a toast repeats it.
                                                final ClipboardManager clipboard = (ClipboardManager) ContactDetailFragment2.this
                                                        .getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText(phone.number, phone.number));
                                                ContactUtils.showToast(ContactDetailFragment2.this.getActivity(), phone.number);
                                                return;
                                            }
                                            case 5: {
                                                // Delete confirmation gets the full phone list, the
                                                // entry, its number as the text to show and a title
                                                // from deleteTitle filled with phoneNumberName.
                                                ContactDetailFragment2.this.confirmDeletePhones(
                                                        ContactDetailFragment2.this.contact.phones, phone, phone.number,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.phoneNumberName)));
                                                return;
                                            }
                                            case 6: {
                                                // Passes "0" to clear and "1" to set, with the row's
                                                // dataId and rawContactId turned into strings.
                                                if (phone != null && 1 == phone.defaultFlag) {
                                                    ContactDetailFragment2.this.setPhonePrimary(String.valueOf(phone.dataId), "0",
                                                            String.valueOf(phone.rawContactId));
                                                    return;
                                                }
                                                ContactDetailFragment2.this.setPhonePrimary(String.valueOf(phone.dataId), "1",
                                                        String.valueOf(phone.rawContactId));
                                                return;
                                            }
                                            case 7: {
                                                if (ContactUtils.isPrefixNumber(ContactDetailFragment2.this.getActivity(), null,
                                                        phone.number)) {
                                                    ContactUtils.removePrefix(ContactDetailFragment2.this.getActivity(), phone.number);
                                                    return;
                                                }
                                                ContactUtils.addPrefix(ContactDetailFragment2.this.getActivity(), phone.number);
                                                return;
                                            }
                                            case 8: {
                                                ContactUtils.createCallShortcut(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.contact, phone.number);
                                                return;
                                            }
                                            case 9: {
                                                ContactUtils.createSmsShortcut(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.contact, phone.number);
                                                return;
                                            }
                                            // Item 10 is the block action only when blocking is
                                            // supported. Without support item 10 is the first
                                            // prefix, so which minus index is 0.
                                            default: {
                                                if (ContactUtils.isBlockedNumberSupported() && which == 10) {
                                                    // Blocking is refused unless this app is the default
                                                    // dialer: the default apps settings screen opens
                                                    // with request code 0, which no branch of
                                                    // onActivityResult acts on, and the
                                                    // noDefaultCallAppMess toast is shown.
                                                    if (!ContactUtils.isDefaultDialer(ContactDetailFragment2.this.getActivity())) {
                                                        ContactDetailFragment2.this.startActivityForResult(new Intent(
                                                                        "android.settings.MANAGE_DEFAULT_APPS_SETTINGS"),
                                                                0);
                                                        ContactUtils.showToast(ContactDetailFragment2.this.getActivity(),
                                                                ContactDetailFragment2.this.getString(R.string.noDefaultCallAppMess));
                                                        return;
                                                    }
                                                    // Unblocking resets the row text to the bare number
                                                    // at once. Blocking passes the row's TextView to
                                                    // addBlockedNumber along with the display name, the
                                                    // number and a false flag.
                                                    if (ContactUtils.isBlockCallNumberRegistered(phone.number)) {
                                                        ContactUtils.unblockNumber(phone.number);
                                                        text.setText(phone.number);
                                                        return;
                                                    }
                                                    ContactUtils.addBlockedNumber(ContactDetailFragment2.this.getActivity(),
                                                            ContactDetailFragment2.this.contact.displayName, phone.number, false, text);
                                                    return;
                                                }
                                                // which - index turns a menu position into a prefix:
                                                // with index 11, item 12 is prefixes.get(1).
                                                final PrefixEntry prefixEntry2 = (PrefixEntry) prefixes.get(which - index);
                                                if (defaultPrefixSetting && ContactUtils
                                                        .isSamePrefix(defaultPrefix, prefixEntry2)) {
                                                    ContactUtils.callWithoutPrefix(ContactDetailFragment2.this.getActivity(),
                                                            ContactDetailFragment2.this.contact.displayName, phone.number, true);
                                                    return;
                                                }
                                                // Null prefix strings become "", while nationalZero,
                                                // otherZero and outsideZero go through as they are
                                                // and outsideEnabled becomes true only when it
                                                // equals 1.
                                                String s;
                                                if (prefixEntry2.outsidePrefix != null) {
                                                    s = prefixEntry2.outsidePrefix;
                                                } else {
                                                    s = "";
                                                }
                                                String s2;
                                                if (prefixEntry2.otherPrefix != null) {
                                                    s2 = prefixEntry2.otherPrefix;
                                                } else {
                                                    s2 = "";
                                                }
                                                ContactUtils.callWithPrefix(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.contact.displayName, prefixEntry2.outsideEnabled == 1, s, s2,
                                                        prefixEntry2.nationalZero, phone.number, prefixEntry2.otherZero, prefixEntry2.outsideZero);
                                                return;
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    // The label comes from ContactUtils.getPhoneTypeLabel using the phone type and
                    // its custom label.
                    String label = ContactUtils.getPhoneTypeLabel(this.getActivity(), phone.type, phone.label);
                    // Only the first row gets the section icon and can carry the default marker.
                    // The marker is added when either defaultFlag or superPrimaryFlag equals 1.
                    if (i == 0) {
                        final ImageView phoneCallImg = (ImageView) item.findViewById(R.id.icon);
                        // The icon style and colour are read on every bind from selectCallIcon,
                        // default "1", and key_call_icon_color, default -614926.
                        String caller = this.prefs.getString("selectCallIcon", "1");
                        phoneCallImg.setImageDrawable(
                                ContactUtils.getCallIcon(this.getActivity(), caller,
                                        this.prefs.getInt("key_call_icon_color", -614926)));
                        phoneCallImg.setVisibility(View.VISIBLE);
                        if (1 == phone.defaultFlag || 1 == phone.superPrimaryFlag) label += this.getString(R.string.defaultText);
                    }
                    // A number registered as blocked shows the blockCallTitle text in parentheses
                    // after it, for example "123 (" + title + ")".
                    if (ContactUtils.isBlockedNumberSupported() && ContactUtils.isBlockCallNumberRegistered(phone.number)) {
                        text.setText(phone.number + " (" + this.getActivity().getString(R.string.blockCallTitle) + ")");
                    } else {
                        text.setText(phone.number);
                    }
                    subtext.setText(label);
                    callLayout.addView(item);
                    // Every row, the last one included, is followed by a one-pixel divider inset
                    // by leftMargin on both sides.
                    addDivider(callLayout, leftMargin);
                    ++i;
                }
            }
            // Email section: deduplicated but not sorted. Its long-press menu depends only on
            // loaded, so profile screens get it too, and taps always send mail.
            final ArrayList<EmailEntry> emails = this.distinctEmails(this.contact.emails);
            int i2 = 0;
            if (emails.size() > 0) {
                final TextView email = (TextView) this.contentView.findViewById(R.id.email);
                email.setVisibility(View.VISIBLE);
                final View emailDivider = this.contentView.findViewById(R.id.emailDivider);
                emailDivider.setVisibility(View.VISIBLE);
                String themeKey3 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey3)) {
                    email.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    emailDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey3)) {
                    email.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    emailDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey3)) {
                    email.setTextColor(ContactsApplication.getInstance().accentColor);
                    emailDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    email.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    emailDivider.setBackgroundResource(R.color.deepskyblue);
                }
                // The email list container is made visible only when at least one address remains
                // after deduplication.
                final LinearLayout emailLayout = (LinearLayout) this.contentView.findViewById(R.id.emailLayout);
                emailLayout.setVisibility(View.VISIBLE);
                while (i2 < emails.size()) {
                    final RelativeLayout item2 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    final TextView emailAddress = (TextView) item2.findViewById(R.id.text);
                    emailAddress.setTextSize((float) this.fontSize);
                    emailAddress.setTextColor(this.textColor);
                    final TextView emailSubText = (TextView) item2.findViewById(R.id.subText);
                    emailSubText.setTextSize((float) this.fontSize);
                    emailSubText.setTextColor(this.textColor);
                    final EmailEntry emailEntry2 = emails.get(i2);
                    // Tapping sends to this single address through ContactUtils.sendEmail.
                    item2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            ContactUtils.sendEmail(ContactDetailFragment2.this.getActivity(), new String[]{emailEntry2.address});
                        }
                    });
                    if (this.loaded) {
                        item2.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                // Six fixed items, and switch cases 0 to 5 follow the same order.
                                final CharSequence[] array = new CharSequence[6];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editEmail);
                                array[1] = ContactDetailFragment2.this.getString(R.string.email);
                                array[2] = ContactDetailFragment2.this.getString(R.string.copyEmail);
                                array[3] = ContactDetailFragment2.this.getString(R.string.deleteEmail);
                                // Label and action for position 4 both test defaultFlag == 1, so the item
                                // toggles the default email.
                                if (emailEntry2 != null && 1 == emailEntry2.defaultFlag) {
                                    array[4] = ContactDetailFragment2.this.getString(R.string.removeDefaultEmail);
                                } else {
                                    array[4] = ContactDetailFragment2.this.getString(R.string.setDefaultEmail);
                                }
                                array[5] = ContactDetailFragment2.this.getString(R.string.shortcutMailMenuName);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                builder.setTitle(emailEntry2.address);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                // Edit and delete receive the full contact.emails
                                                // list, not the deduplicated one.
                                                ContactDetailFragment2.this.showEmailDialog(
                                                        ContactDetailFragment2.this.contact.emails, emailEntry2);
                                                return;
                                            }
                                            case 1: {
                                                ContactUtils.sendEmail(ContactDetailFragment2.this.getActivity(),
                                                        new String[]{emailEntry2.address});
                                                return;
                                            }
                                            case 2: {
                                                final ClipboardManager clipboard = (ClipboardManager) ContactDetailFragment2.this
                                                        .getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText(emailEntry2.address, emailEntry2.address));
                                                ContactUtils.showToast(ContactDetailFragment2.this.getActivity(), emailEntry2.address);
                                                return;
                                            }
                                            case 3: {
                                                ContactDetailFragment2.this.confirmDeleteEmails(
                                                        ContactDetailFragment2.this.contact.emails, emailEntry2, emailEntry2.address,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.emailName)));
                                                return;
                                            }
                                            case 4: {
                                                // Item 4 passes "0" when the entry already is the
                                                // default and "1" otherwise, with dataId and
                                                // rawContactId turned into strings.
                                                if (1 == emailEntry2.defaultFlag) {
                                                    ContactDetailFragment2.this.setEmailPrimary(String.valueOf(emailEntry2.dataId), "0",
                                                            String.valueOf(emailEntry2.rawContactId));
                                                    return;
                                                }
                                                ContactDetailFragment2.this.setEmailPrimary(String.valueOf(emailEntry2.dataId), "1",
                                                        String.valueOf(emailEntry2.rawContactId));
                                                return;
                                            }
                                            case 5: {
                                                // Mail shortcut for this address, with the whole
                                                // contact passed along; case 5 is the last case, so
                                                // the switch ends here without a return.
                                                ContactUtils.createMailShortcut(ContactDetailFragment2.this.getActivity(),
                                                        ContactDetailFragment2.this.contact, emailEntry2.address);
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    String emailLabel = ContactUtils.getEmailTypeLabel(this.getActivity(), emailEntry2.type, emailEntry2.label);
                    // Same rule as for phones: only the first row gets the icon and the default
                    // marker, which is added when defaultFlag or superPrimaryFlag equals 1.
                    if (i2 == 0) {
                        final ImageView mailIcon = (ImageView) item2.findViewById(R.id.icon);
                        String mailString = this.prefs.getString("selectMailIcon", "1");
                        // Same icon scheme as phones, read from selectMailIcon and
                        // key_mail_icon_color.
                        mailIcon.setImageDrawable(ContactUtils.getMailIcon(this.getActivity(), mailString,
                                this.prefs.getInt("key_mail_icon_color", -614926)));
                        mailIcon.setVisibility(View.VISIBLE);
                        if (1 == emailEntry2.defaultFlag || 1 == emailEntry2.superPrimaryFlag) emailLabel += this.getString(R.string.defaultText);
                    }
                    emailAddress.setText(emailEntry2.address);
                    emailSubText.setText(emailLabel);
                    emailLayout.addView(item2);
                    addDivider(emailLayout, leftMargin);
                    ++i2;
                }
            }
            // IM rows have no tap action; only the long-press menu, once loaded, offers edit, copy
            // and delete.
            final ArrayList<ImEntry> ims = this.distinctIms(this.contact.ims);
            int i3 = 0;
            if (ims.size() > 0) {
                final TextView im = (TextView) this.contentView.findViewById(R.id.im);
                im.setVisibility(View.VISIBLE);
                final View imDivider = this.contentView.findViewById(R.id.imDivider);
                imDivider.setVisibility(View.VISIBLE);
                String themeKey4 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey4)) {
                    im.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    imDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey4)) {
                    im.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    imDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey4)) {
                    im.setTextColor(ContactsApplication.getInstance().accentColor);
                    imDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    im.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    imDivider.setBackgroundResource(R.color.deepskyblue);
                }
                final LinearLayout imLayout = (LinearLayout) this.contentView.findViewById(R.id.imLayout);
                imLayout.setVisibility(View.VISIBLE);
                while (i3 < ims.size()) {
                    final RelativeLayout item3 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(item3);
                    final TextView imLabel = (TextView) item3.findViewById(R.id.text);
                    imLabel.setTextSize((float) this.fontSize);
                    imLabel.setTextColor(this.textColor);
                    final TextView imInfo = (TextView) item3.findViewById(R.id.subText);
                    imInfo.setTextSize((float) this.fontSize);
                    imInfo.setTextColor(this.textColor);
                    final ImEntry im2 = ims.get(i3);
                    if (this.loaded) {
                        item3.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editIm);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyIm);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteIm);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                // The menu is titled with the IM handle stored in data, which is
                                // also what copy and delete use.
                                builder.setTitle(im2.data);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                ContactDetailFragment2.this.showImDialog(
                                                        ContactDetailFragment2.this.contact.ims, im2);
                                                return;
                                            }
                                            case 1: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText(im2.data, im2.data));
                                                ContactUtils.showToast(ContactDetailFragment2.this.getActivity(), im2.data);
                                                return;
                                            }
                                            case 2: {
                                                ContactDetailFragment2.this.confirmDeleteIms(
                                                        ContactDetailFragment2.this.contact.ims, im2, im2.data,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.imName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    if (i3 == 0) {
                        final ImageView imgIm = (ImageView) item3.findViewById(R.id.icon);
                        String imString = this.prefs.getString("selectImIcon", "1");
                        imgIm.setImageDrawable(ContactUtils.getImIcon(this.getActivity(), imString,
                                this.prefs.getInt("key_im_icon_color", -614926)));
                        imgIm.setVisibility(View.VISIBLE);
                    }
                    imLabel.setText(im2.data);
                    // The subtext shows a protocol label built from protocol and customProtocol
                    // rather than a type label.
                    imInfo.setText(ContactUtils.getImProtocolLabel(im2.protocol, im2.customProtocol));
                    imLayout.addView(item3);
                    addDivider(imLayout, leftMargin);
                    ++i3;
                }
            }
            // Addresses use the item17 layout with three text views: text1 as the label line,
            // text2 as the detail line and subText for the address type.
            final ArrayList<AddressEntry> addresses = this.distinctAddresses(this.contact.addresses);
            int i4 = 0;
            if (addresses.size() > 0) {
                final TextView address = (TextView) this.contentView.findViewById(R.id.address);
                address.setVisibility(View.VISIBLE);
                final View addressDivider = this.contentView.findViewById(R.id.addressDivider);
                addressDivider.setVisibility(View.VISIBLE);
                String themeKey5 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey5)) {
                    address.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    addressDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey5)) {
                    address.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    addressDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey5)) {
                    address.setTextColor(ContactsApplication.getInstance().accentColor);
                    addressDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    address.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    addressDivider.setBackgroundResource(R.color.deepskyblue);
                }
                final LinearLayout addressLayout = (LinearLayout) this.contentView.findViewById(R.id.addressLayout);
                addressLayout.setVisibility(View.VISIBLE);
                while (i4 < addresses.size()) {
                    final RelativeLayout item4 = (RelativeLayout) inflater.inflate(R.layout.item17, null);
                    this.applyIconTint(item4);
                    final TextView addressInfo = (TextView) item4.findViewById(R.id.subText);
                    addressInfo.setTextSize((float) this.fontSize);
                    addressInfo.setTextColor(this.textColor);
                    final TextView addressLabel = (TextView) item4.findViewById(R.id.text1);
                    addressLabel.setTextSize((float) this.fontSize);
                    addressLabel.setTextColor(this.textColor);
                    final TextView addressDetail = (TextView) item4.findViewById(R.id.text2);
                    addressDetail.setTextSize((float) this.fontSize);
                    addressDetail.setTextColor(this.textColor);
                    final AddressEntry addressEntry = addresses.get(i4);
                    // Each part becomes a non-null string once here; the tap handler, the menu
                    // title and the row text below all capture these final strings.
                    String postcode;
                    if (addressEntry.postcode != null) {
                        postcode = addressEntry.postcode;
                    } else {
                        postcode = "";
                    }
                    String country;
                    if (addressEntry.country != null) {
                        country = addressEntry.country;
                    } else {
                        country = "";
                    }
                    String region;
                    if (addressEntry.region != null) {
                        region = addressEntry.region;
                    } else {
                        region = "";
                    }
                    String city;
                    if (addressEntry.city != null) {
                        city = addressEntry.city;
                    } else {
                        city = "";
                    }
                    String neighborhood;
                    if (addressEntry.neighborhood != null) neighborhood = addressEntry.neighborhood;
                    else neighborhood = "";
                    String street;
                    if (addressEntry.street != null) street = addressEntry.street;
                    else street = "";
                    // The map query joins country, region, city, neighborhood and street in Japanese
                    // order and in reverse order otherwise. postcode is left out of the query, though it appears in the dialog title
                    // and the copied text. A failure to start a viewer is reported and logged.
                    item4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            if (ContactUtils.isJapaneseAddressOrder()) {
                                try {
                                    // Parts are joined with no separator and given to Uri.parse
                                    // without encoding: region "Tokyo" and city "Chiyoda" give
                                    // "geo:0,0?q=TokyoChiyoda".
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + (country + region + city + neighborhood + street)));
                                    ContactDetailFragment2.this.startActivity(intent);
                                } catch (Exception e) {
                                    ContactUtils.reportError();
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // Reverse order with the same joining: street "Main" and city
                                    // "Springfield" give "geo:0,0?q=MainSpringfield".
                                    final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + (street + neighborhood + city + region + country)));
                                    ContactDetailFragment2.this.startActivity(intent2);
                                } catch (Exception e2) {
                                    ContactUtils.reportError();
                                    e2.printStackTrace();
                                }
                            }
                        }
                    });
                    // Needs loaded, like the other sections, but not a non-profile screen.
                    if (this.loaded) {
                        item4.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editAddress);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyAddress);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteAddress);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                // The title is postcode followed by the parts in country-first
                                // order, whatever the address order setting.
                                builder.setTitle(postcode + country + region + city + neighborhood + street);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                // The edit dialog receives the full
                                                // contact.addresses list, not the deduplicated one.
                                                ContactDetailFragment2.this.showAddressDialog(
                                                        ContactDetailFragment2.this.contact.addresses, addressEntry);
                                                return;
                                            }
                                            case 1: {
                                                String address = "";
                                                // Copying uses the fixed order of the parts above
                                                // whatever the address order setting, skipping
                                                // nulls.
                                                if (addressEntry.postcode != null) address += addressEntry.postcode;
                                                if (addressEntry.country != null) address += addressEntry.country;
                                                if (addressEntry.region != null) address += addressEntry.region;
                                                if (addressEntry.city != null) address += addressEntry.city;
                                                if (addressEntry.neighborhood != null) address += addressEntry.neighborhood;
                                                if (addressEntry.street != null) address += addressEntry.street;
                                                final ClipboardManager clipboard = (ClipboardManager) ContactDetailFragment2.this
                                                        .getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // The clip label is the fixed word "address", and a
                                                // toast shows the copied text.
                                                clipboard.setPrimaryClip(ClipData.newPlainText("address", address));
                                                ContactUtils.showToast(ContactDetailFragment2.this.getActivity(), address);
                                                return;
                                            }
                                            case 2: {
                                                // The delete confirmation shows postcode followed by the
                                                // other parts in the configured address order.
                                                String name = "";
                                                if (addressEntry.postcode != null) name += addressEntry.postcode;
                                                final StringBuilder address2 = new StringBuilder();
                                                if (ContactUtils.isJapaneseAddressOrder()) {
                                                    address2.append(addressEntry.country != null ?
                                                            addressEntry.country : "");
                                                    address2.append(addressEntry.region != null ?
                                                            addressEntry.region : "");
                                                    address2.append(addressEntry.city != null ?
                                                            addressEntry.city : "");
                                                    address2.append(addressEntry.neighborhood != null ?
                                                            addressEntry.neighborhood : "");
                                                    address2.append(addressEntry.street != null ?
                                                            addressEntry.street : "");
                                                } else {
                                                    address2.append(addressEntry.street != null ?
                                                            addressEntry.street : "");
                                                    address2.append(addressEntry.neighborhood != null ?
                                                            addressEntry.neighborhood : "");
                                                    address2.append(addressEntry.city != null ?
                                                            addressEntry.city : "");
                                                    address2.append(addressEntry.region != null ?
                                                            addressEntry.region : "");
                                                    address2.append(addressEntry.country != null ?
                                                            addressEntry.country : "");
                                                }
                                                ContactDetailFragment2.this.confirmDeleteAddresses(
                                                        ContactDetailFragment2.this.contact.addresses, addressEntry,
                                                        name + address2.toString(),
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.addressName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    if (i4 == 0) {
                        final ImageView addressMap = (ImageView) item4.findViewById(R.id.icon);
                        String imString = this.prefs.getString("selectAddressIcon", "1");
                        addressMap.setImageDrawable(ContactUtils.getAddressIcon(this.getActivity(), imString,
                                this.prefs.getInt("key_address_icon_color", -614926)));
                        addressMap.setVisibility(View.VISIBLE);
                    }
                    // With furigana on, the label is country, a space and postcode, and the detail is
                    // region, city, neighborhood and street run together. Otherwise the label is
                    // neighborhood and street, and the detail city and region, then a space before
                    // country and before postcode.
                    if (ContactUtils.isPhoneticNameEnabled(ContactsApplication.getInstance().furiganaEnabled)) {
                        // Example: country "Japan" and postcode "100" give the label "Japan 100";
                        // an empty country gives " 100" with a leading space.
                        addressLabel.setText(country + " " + postcode);
                        addressDetail.setText(region + city + neighborhood + street);
                        addressInfo.setText(ContactUtils.getAddressTypeLabel(this.getActivity(),
                                addressEntry.type, addressEntry.label));
                    } else {
                        addressLabel.setText(neighborhood + street);
                        // Separators are added even around empty parts: city "Springfield", region
                        // "IL" and empty country and postcode give "SpringfieldIL  " with two
                        // trailing spaces.
                        addressDetail.setText(city + region + " " + country + " " + postcode);
                        addressInfo.setText(ContactUtils.getAddressTypeLabel(this.getActivity(),
                                addressEntry.type, addressEntry.label));
                    }
                    addressLayout.addView(item4);
                    addDivider(addressLayout, leftMargin);
                    ++i4;
                }
            }
            // Events come back from distinctEvents as Email objects carrying type, label and
            // startDate.
            final ArrayList<Email> events = this.distinctEvents(this.contact.events);
            int i5 = 0;
            if (events.size() > 0) {
                final TextView eventMess = (TextView) this.contentView.findViewById(R.id.event);
                eventMess.setVisibility(View.VISIBLE);
                final View eventDivider = this.contentView.findViewById(R.id.eventDivider);
                eventDivider.setVisibility(View.VISIBLE);
                String themeKey6 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey6)) {
                    eventMess.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    eventDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey6)) {
                    eventMess.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    eventDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey6)) {
                    eventMess.setTextColor(ContactsApplication.getInstance().accentColor);
                    eventDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    eventMess.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    eventDivider.setBackgroundResource(R.color.deepskyblue);
                }
                LinearLayout eventLayout = (LinearLayout) this.contentView.findViewById(R.id.eventLayout);
                eventLayout.setVisibility(View.VISIBLE);
                while (i5 < events.size()) {
                    // Event rows use item5 and get the icon tint, like phone rows.
                    final RelativeLayout item5 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(item5);
                    final TextView eventLabel = (TextView) item5.findViewById(R.id.text);
                    eventLabel.setTextSize((float) this.fontSize);
                    eventLabel.setTextColor(this.textColor);
                    final TextView eventInfo = (TextView) item5.findViewById(R.id.subText);
                    eventInfo.setTextSize((float) this.fontSize);
                    eventInfo.setTextColor(this.textColor);
                    final Email emailObj = events.get(i5);
                    // The event label is computed once per row and used both as the row subtext
                    // and in the calendar title.
                    final String calAction = ContactUtils.getEventTypeLabel(this.getActivity(), emailObj.type, emailObj.label);
                    item5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            // A date that parseDate cannot read makes the tap do nothing.
                            // Otherwise the calendar editor opens an all-day event repeating
                            // yearly, titled with the display name plus the formatted event label.
                            final Calendar date = ContactUtils.parseDate(emailObj.startDate);
                            if (date != null) {
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_EDIT);
                                    // Uses the calendar event item MIME type with beginTime,
                                    // allDay and rrule extras; with display name "X" and label "L"
                                    // the title is "X L".
                                    intent.setType("vnd.android.cursor.item/event");
                                    intent.putExtra("beginTime", date.getTimeInMillis());
                                    intent.putExtra("allDay", true);
                                    intent.putExtra("rrule", "FREQ=YEARLY");
                                    intent.putExtra("title", ContactDetailFragment2.this.contact.displayName + " " + calAction);
                                    ContactDetailFragment2.this.startActivity(intent);
                                } catch (Exception e) {
                                    ContactUtils.reportError();
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    if (this.loaded) {
                        item5.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editEvent);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyEvent);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteEvent);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                // The menu title is the raw startDate string, not the formatted
                                // date shown in the row.
                                builder.setTitle(emailObj.startDate);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                // hasBirthday is given the deduplicated events list
                                                // and this entry, and its result goes to
                                                // showEventDialog with the full contact.events list.
                                                ContactDetailFragment2.this.showEventDialog(
                                                        ContactDetailFragment2.this.contact.events, emailObj,
                                                        ContactUtils.hasBirthday(events, emailObj));
                                                return;
                                            }
                                            case 1: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // Copy puts the raw startDate on the clipboard and
                                                // shows no toast.
                                                clipboard.setPrimaryClip(ClipData.newPlainText(emailObj.startDate, emailObj.startDate));
                                                return;
                                            }
                                            case 2: {
                                                ContactDetailFragment2.this.confirmDeleteEvents(
                                                        ContactDetailFragment2.this.contact.events, emailObj, emailObj.startDate,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.eventName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    if (i5 == 0) {
                        final ImageView calendaIcon = (ImageView) item5.findViewById(R.id.icon);
                        String calendaString = this.prefs.getString("selectCalendaIcon", "1");
                        calendaIcon.setImageDrawable(ContactUtils.getCalendarIcon(this.getActivity(), calendaString,
                                this.prefs.getInt("key_calenda_icon_color", -614926)));
                        calendaIcon.setVisibility(View.VISIBLE);
                    }
                    // The row shows startDate parsed and then reformatted by ContactUtils.
                    String eventMess2 = ContactUtils.formatDate(ContactUtils.parseDate(emailObj.startDate));
                    // Only birthdays get an age, and an age of 0 from getAgeYears adds nothing.
                    // For age 34 the text becomes the date, an ideographic space (U+3000), "(34",
                    // the ageText string and ")".
                    if (ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY == emailObj.type) {
                        final int age = ContactUtils.getAgeYears(emailObj.startDate);
                        if (age != 0) eventMess2 = eventMess2 + "\u3000(" + age + this.getString(R.string.ageText) + ")";
                    }
                    eventLabel.setText(eventMess2);
                    eventInfo.setText(calAction);
                    eventLayout.addView(item5);
                    addDivider(eventLayout, leftMargin);
                    ++i5;
                }
            }
            // Memos are handled one by one: each non-empty memo makes the heading, divider and
            // list visible and adds its own row, so a list whose memos are all empty shows no memo
            // section. Every memo row gets the icon, not only the first.
            final ArrayList<Recipient> memos = this.distinctMemos(this.contact.notes);
            int i6 = 0;
            while (i6 < memos.size()) {
                final Recipient memo = memos.get(i6);
                final String memoMess = memo.text;
                if (memos.get(i6) != null && !TextUtils.isEmpty(memoMess)) {
                    final TextView memoTitle = (TextView) this.contentView.findViewById(R.id.memo);
                    memoTitle.setVisibility(View.VISIBLE);
                    final View memoDivider = this.contentView.findViewById(R.id.memoDivider);
                    memoDivider.setVisibility(View.VISIBLE);
                    String themeKey7 = ContactsApplication.getInstance().getThemeType();
                    if ("0".equals(themeKey7)) {
                        memoTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                        memoDivider.setBackgroundResource(R.color.deepskyblue);
                    } else if ("1".equals(themeKey7)) {
                        memoTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                        memoDivider.setBackgroundResource(R.color.pink);
                    } else if ("2".equals(themeKey7)) {
                        memoTitle.setTextColor(ContactsApplication.getInstance().accentColor);
                        memoDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                    } else {
                        memoTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                        memoDivider.setBackgroundResource(R.color.deepskyblue);
                    }
                    LinearLayout memoLayout = (LinearLayout) this.contentView.findViewById(R.id.memoLayout);
                    memoLayout.setVisibility(View.VISIBLE);
                    final RelativeLayout item6 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(item6);
                    final TextView t = (TextView) item6.findViewById(R.id.text);
                    t.setTextSize((float) this.fontSize);
                    t.setTextColor(this.textColor);
                    if (this.loaded) {
                        item6.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editMemo);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyMemo);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteMemo);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                // The menu title is the full memo text, however long.
                                builder.setTitle(memoMess);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                ContactDetailFragment2.this.showMemoDialog(
                                                        ContactDetailFragment2.this.contact.notes, memo);
                                                return;
                                            }
                                            case 1: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // Copy uses "Memo" as the clip label and shows no
                                                // toast.
                                                clipboard.setPrimaryClip(ClipData.newPlainText("Memo", memoMess));
                                                return;
                                            }
                                            case 2: {
                                                ContactDetailFragment2.this.confirmDeleteMemos(
                                                        ContactDetailFragment2.this.contact.notes, memo, memoMess,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.memoName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    // The memo icon comes from selectMemoIcon and key_memo_icon_color and is set
                    // on each memo row.
                    final ImageView memoIcon = (ImageView) item6.findViewById(R.id.icon);
                    String memo2 = this.prefs.getString("selectMemoIcon", "1");
                    memoIcon.setImageDrawable(ContactUtils.getMemoIcon(this.getActivity(), memo2,
                            this.prefs.getInt("key_memo_icon_color", -614926)));
                    memoIcon.setVisibility(View.VISIBLE);
                    final LinearLayout baseLayout2 = (LinearLayout) item6.findViewById(R.id.baseLayout);
                    // Removing subText leaves the memo text alone in the row.
                    baseLayout2.removeView((TextView) item6.findViewById(R.id.subText));
                    t.setText(memos.get(i6).text);
                    memoLayout.addView(item6);
                    addDivider(memoLayout, leftMargin);
                }
                ++i6;
            }
            // Website section, built the same way as emails: deduplicated, first row with the
            // icon, long-press only once loaded.
            final ArrayList<AddressInfo> websites = this.distinctWebsites(this.contact.websites);
            int i7 = 0;
            if (websites.size() > 0) {
                final TextView website = (TextView) this.contentView.findViewById(R.id.website);
                website.setVisibility(View.VISIBLE);
                final View websiteDivider = this.contentView.findViewById(R.id.websiteDivider);
                websiteDivider.setVisibility(View.VISIBLE);
                String themeKey8 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey8)) {
                    website.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    websiteDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey8)) {
                    website.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    websiteDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey8)) {
                    website.setTextColor(ContactsApplication.getInstance().accentColor);
                    websiteDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    website.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    websiteDivider.setBackgroundResource(R.color.deepskyblue);
                }
                final LinearLayout websiteLayout = (LinearLayout) this.contentView.findViewById(R.id.websiteLayout);
                websiteLayout.setVisibility(View.VISIBLE);
                while (i7 < websites.size()) {
                    final RelativeLayout item7 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(item7);
                    final TextView websiteLabel = (TextView) item7.findViewById(R.id.text);
                    websiteLabel.setTextSize((float) this.fontSize);
                    websiteLabel.setTextColor(this.textColor);
                    final TextView websiteInfo = (TextView) item7.findViewById(R.id.subText);
                    websiteInfo.setTextSize((float) this.fontSize);
                    websiteInfo.setTextColor(this.textColor);
                    final AddressInfo addressInfo2 = websites.get(i7);
                    // The stored URL is parsed as it is; any exception from parsing or starting a
                    // viewer is reported through ContactUtils.reportError and printed.
                    item7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            try {
                                final Uri uri = Uri.parse(addressInfo2.url);
                                final Intent viewBrowser = new Intent(Intent.ACTION_VIEW, uri);
                                ContactDetailFragment2.this.startActivity(viewBrowser);
                            } catch (Exception e) {
                                ContactUtils.reportError();
                                e.printStackTrace();
                            }
                        }
                    });
                    if (this.loaded) {
                        item7.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editWebSite);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyWebSite);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteWebSite);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                builder.setTitle(addressInfo2.url);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                ContactDetailFragment2.this.showWebsiteDialog(
                                                        ContactDetailFragment2.this.contact.websites, addressInfo2);
                                                return;
                                            }
                                            case 1: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // The URL is both the clip label and the clip text,
                                                // with no toast.
                                                clipboard.setPrimaryClip(
                                                        ClipData.newPlainText(addressInfo2.url, addressInfo2.url));
                                                return;
                                            }
                                            case 2: {
                                                ContactDetailFragment2.this.confirmDeleteWebsites(
                                                        ContactDetailFragment2.this.contact.websites, addressInfo2, addressInfo2.url,
                                                        ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.websiteName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    if (i7 == 0) {
                        final ImageView websiteIcon = (ImageView) item7.findViewById(R.id.icon);
                        String iconString = this.prefs.getString("selectWebsiteIcon", "1");
                        websiteIcon.setImageDrawable(ContactUtils.getWebsiteIcon(this.getActivity(), iconString,
                                this.prefs.getInt("key_website_icon_color", -614926)));
                        websiteIcon.setVisibility(View.VISIBLE);
                    }
                    websiteLabel.setText(addressInfo2.url);
                    websiteInfo.setText(ContactUtils.getWebsiteTypeLabel(this.getActivity(), addressInfo2.type,
                            addressInfo2.label));
                    websiteLayout.addView(item7);
                    addDivider(websiteLayout, leftMargin);
                    ++i7;
                }
            }
            // Organizations use the item6 layout: text1 company, text2 department, text3 job title
            // and subText the type label. These rows have no tap action.
            final ArrayList<BaseContact> organizations = this.distinctOrganizations(this.contact.organizations);
            int i8 = 0;
            if (organizations.size() > 0) {
                final TextView organization = (TextView) this.contentView.findViewById(R.id.organization);
                organization.setVisibility(View.VISIBLE);
                final View organizationDivider = this.contentView.findViewById(R.id.organizationDivider);
                organizationDivider.setVisibility(View.VISIBLE);
                String themeKey9 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey9)) {
                    organization.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    organizationDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey9)) {
                    organization.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    organizationDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey9)) {
                    organization.setTextColor(ContactsApplication.getInstance().accentColor);
                    organizationDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    organization.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    organizationDivider.setBackgroundResource(R.color.deepskyblue);
                }
                final LinearLayout organizationLayout = (LinearLayout) this.contentView.findViewById(R.id.organizationLayout);
                organizationLayout.setVisibility(View.VISIBLE);
                while (i8 < organizations.size()) {
                    final RelativeLayout item8 = (RelativeLayout) inflater.inflate(R.layout.item6, null);
                    final TextView interval = (TextView) item8.findViewById(R.id.subText);
                    interval.setTextSize((float) this.fontSize);
                    interval.setTextColor(this.textColor);
                    final TextView organizationName = (TextView) item8.findViewById(R.id.text1);
                    organizationName.setTextSize((float) this.fontSize);
                    organizationName.setTextColor(this.textColor);
                    final TextView organizationLabel1 = (TextView) item8.findViewById(R.id.text2);
                    organizationLabel1.setTextSize((float) this.fontSize);
                    organizationLabel1.setTextColor(this.textColor);
                    final TextView organizationLabel2 = (TextView) item8.findViewById(R.id.text3);
                    organizationLabel2.setTextSize((float) this.fontSize);
                    organizationLabel2.setTextColor(this.textColor);
                    final BaseContact organizationEntry = organizations.get(i8);
                    // formatOrganization yields one string used as the menu title, the copied text
                    // and the delete confirmation text.
                    final String organizationInfo = this.formatOrganization(organizationEntry);
                    if (this.loaded) {
                        item8.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                final CharSequence[] array = new CharSequence[3];
                                array[0] = ContactDetailFragment2.this.getString(R.string.editOrganization);
                                array[1] = ContactDetailFragment2.this.getString(R.string.copyOrganization);
                                array[2] = ContactDetailFragment2.this.getString(R.string.deleteOrganization);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                builder.setTitle(organizationInfo);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                ContactDetailFragment2.this.showOrganizationDialog(
                                                        ContactDetailFragment2.this.contact.organizations, organizationEntry);
                                                return;
                                            }
                                            case 1: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setPrimaryClip(ClipData.newPlainText("organization",
                                                        organizationInfo));
                                                return;
                                            }
                                            case 2: {
                                                ContactDetailFragment2.this.confirmDeleteOrganizations(
                                                        ContactDetailFragment2.this.contact.organizations,
                                                        organizationEntry,
                                                        organizationInfo, ContactDetailFragment2.this.getString(R.string.deleteTitle,
                                                                ContactDetailFragment2.this.getString(R.string.organizationName)));
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    if (i8 == 0) {
                        final ImageView organizationIcon = (ImageView) item8.findViewById(R.id.icon);
                        String organizationString = this.prefs.getString("selectOrganiIcon", "1");
                        organizationIcon.setImageDrawable(ContactUtils.getOrganizationIcon(this.getActivity(), organizationString,
                                this.prefs.getInt("key_organi_icon_color", -614926)));
                        organizationIcon.setVisibility(View.VISIBLE);
                    }
                    // Null company, department or job title shows as empty text.
                    if (organizationEntry.company == null) {
                        organizationName.setText("");
                    } else organizationName.setText(organizationEntry.company);
                    if (organizationEntry.department == null) {
                        organizationLabel1.setText("");
                    } else organizationLabel1.setText(organizationEntry.department);
                    if (organizationEntry.jobTitle == null) {
                        organizationLabel2.setText("");
                    } else organizationLabel2.setText(organizationEntry.jobTitle);
                    interval.setText(ContactUtils.getOrganizationTypeLabel(this.getActivity(),
                            organizationEntry.type, organizationEntry.label));
                    organizationLayout.addView(item8);
                    addDivider(organizationLayout, leftMargin);
                    ++i8;
                }
            }
            // getGroupList gives the contact's groups, possibly the list copied by
            // ContactUtils.copyGroupList; null or empty leads to the noGroupTitle text.
            final ArrayList<GroupEntry> groups = this.getGroupList();
            final Map map = new HashMap<>();
            String label2;
            if (groups != null && !groups.isEmpty()) {
                // groupCount holds the number of groups found for this contact.
                this.groupCount = groups.size();
                final StringBuilder sb = new StringBuilder();
                // Titles are joined with commas and no spaces: groups "Family" and "Work" show as
                // "Family,Work".
                for (int j = 0; j < groups.size(); ++j) {
                    sb.append(groups.get(j).title);
                    if (j != groups.size() - 1) sb.append(",");
                    map.put(groups.get(j).groupId, groups.get(j).dataId);
                }
                label2 = sb.toString();
            } else label2 = this.getString(R.string.noGroupTitle);
            final TextView groupTitle = (TextView) this.contentView.findViewById(R.id.group);
            final View groupDivider = this.contentView.findViewById(R.id.groupDivider);
            String themeKey10 = ContactsApplication.getInstance().getThemeType();
            if ("0".equals(themeKey10)) {
                groupTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                groupDivider.setBackgroundResource(R.color.deepskyblue);
            } else if ("1".equals(themeKey10)) {
                groupTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                groupDivider.setBackgroundResource(R.color.pink);
            } else if ("2".equals(themeKey10)) {
                groupTitle.setTextColor(ContactsApplication.getInstance().accentColor);
                groupDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
            } else {
                groupTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                groupDivider.setBackgroundResource(R.color.deepskyblue);
            }
            final LinearLayout groupLayout = (LinearLayout) this.contentView.findViewById(R.id.groupLayout);
            // Profile screens keep the group views but make them INVISIBLE, which keeps their
            // space in the layout.
            if (this.profileFlag) {
                groupTitle.setVisibility(View.INVISIBLE);
                groupDivider.setVisibility(View.INVISIBLE);
                groupLayout.setVisibility(View.INVISIBLE);
            } else groupLayout.setVisibility(View.VISIBLE);
            // The group section always has exactly one row, whether or not the contact belongs to
            // any group.
            final RelativeLayout groupLayout2 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
            this.applyIconTint(groupLayout2);
            // Once loaded, tapping the row passes the same groups list shown in the text to
            // chooseAccountForGroups.
            if (this.loaded) {
                groupLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        ContactDetailFragment2.this.chooseAccountForGroups(groups);
                    }
                });
            }
            final ImageView groupIcon = (ImageView) groupLayout2.findViewById(R.id.icon);
            String groupString = this.prefs.getString("selectGroupIcon", "1");
            // Same icon scheme as the other sections, from selectGroupIcon and
            // key_group_icon_color.
            groupIcon.setImageDrawable(ContactUtils.getGroupIcon(this.getActivity(), groupString,
                    this.prefs.getInt("key_group_icon_color", -614926)));
            groupIcon.setVisibility(View.VISIBLE);
            final TextView groupInfo = (TextView) groupLayout2.findViewById(R.id.text);
            groupInfo.setTextSize((float) this.fontSize);
            groupInfo.setTextColor(this.textColor);
            groupInfo.setText(label2);
            // The text fills the row height.
            groupInfo.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            final LinearLayout groupHeight = (LinearLayout) groupLayout2.findViewById(R.id.baseLayout);
            // Removing subText leaves the group text as the only line in the row.
            groupHeight.removeView((TextView) groupLayout2.findViewById(R.id.subText));
            groupLayout.addView(groupLayout2);
            ArrayList<NameEntry> ringtoneUris;
            // Sound rows come from photos: one row per entry, with its ringtone title and URI
            // copied into a NameEntry. A null or empty list gives no sound section.
            if (this.contact == null || this.contact.photos == null || this.contact.photos.isEmpty()) ringtoneUris = null;
            else {
                ringtoneUris = new ArrayList<>();
                for (int l = 0; l < this.contact.photos.size(); ++l) {
                    final NameEntry nameEntry = new NameEntry();
                    nameEntry.ringtoneTitle = this.contact.photos.get(l).ringtoneTitle;
                    nameEntry.ringtoneUri = this.contact.photos.get(l).ringtoneUri;
                    ringtoneUris.add(nameEntry);
                }
            }
            if (ringtoneUris != null && ringtoneUris.size() > 0) {
                final TextView soundTitle = (TextView) this.contentView.findViewById(R.id.sound);
                final View soundDivider = this.contentView.findViewById(R.id.soundDivider);
                String themeKey11 = ContactsApplication.getInstance().getThemeType();
                if ("0".equals(themeKey11)) {
                    soundTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    soundDivider.setBackgroundResource(R.color.deepskyblue);
                } else if ("1".equals(themeKey11)) {
                    soundTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.pink));
                    soundDivider.setBackgroundResource(R.color.pink);
                } else if ("2".equals(themeKey11)) {
                    soundTitle.setTextColor(ContactsApplication.getInstance().accentColor);
                    soundDivider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    soundTitle.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.deepskyblue));
                    soundDivider.setBackgroundResource(R.color.deepskyblue);
                }
                int i9 = 0;
                while (i9 < ringtoneUris.size()) {
                    final NameEntry ringtone = ringtoneUris.get(i9);
                    final String label3 = ringtone.ringtoneTitle;
                    // The layout lookup and the profile visibility are repeated on every
                    // iteration; every row goes into the same soundLayout.
                    final LinearLayout soundLayout = (LinearLayout) this.contentView.findViewById(R.id.soundLayout);
                    if (this.profileFlag) {
                        soundTitle.setVisibility(View.INVISIBLE);
                        soundDivider.setVisibility(View.INVISIBLE);
                        soundLayout.setVisibility(View.INVISIBLE);
                    } else soundLayout.setVisibility(View.VISIBLE);
                    final RelativeLayout soundLayout2 = (RelativeLayout) inflater.inflate(R.layout.item5, null);
                    this.applyIconTint(soundLayout2);
                    // Tapping opens a single-choice list of four sources with the first
                    // preselected. The OK listener receives the labels and this row's NameEntry,
                    // and the selection listener receives this fragment and the labels.
                    soundLayout2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            final String[] array = {ContactDetailFragment2.this.getString(R.string.selectRingtone),
                                    ContactDetailFragment2.this.getString(R.string.selectAlarm),
                                    ContactDetailFragment2.this.getString(R.string.selectNotification),
                                    ContactDetailFragment2.this.getString(R.string.selectMusic)};
                            ContactDetailFragment2.this.selectedRingtone = array[0];
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                            // The buttons use the literal texts "OK" and "Cancel", and the Cancel
                            // listener receives only the fragment.
                            builder.setIcon(android.R.drawable.ic_lock_idle_alarm)
                                    .setSingleChoiceItems(array, 0,
                                            new ActivityRingtoneTypeSelector(ContactDetailFragment2.this, array))
                                    .setPositiveButton("OK",
                                            new ActivityRingtoneChoiceListener(ContactDetailFragment2.this, array, ringtone))
                                    .setNegativeButton("Cancel",
                                            new ActivityEmptyDialogListener(ContactDetailFragment2.this)).show();
                        }
                    });
                    if (this.loaded) {
                        soundLayout2.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public final boolean onLongClick(final View v) {
                                // The only long-press action copies the ringtone title.
                                final CharSequence[] array = new CharSequence[1];
                                array[0] = ContactDetailFragment2.this.getString(R.string.copy);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                                // A null ringtoneTitle is shown and copied as "Default ringtone".
                                if (label3 == null) builder.setTitle("Default ringtone");
                                else builder.setTitle(label3);
                                builder.setItems(array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0: {
                                                final ClipboardManager clipboard =
                                                        (ClipboardManager) ContactDetailFragment2.this.getActivity()
                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                // A null title is copied as "Default ringtone", used
                                                // both as clip label and text.
                                                clipboard.setPrimaryClip(ClipData.newPlainText(label3 == null ? "Default ringtone" : label3, label3 == null ? "Default ringtone" : label3));
                                                return;
                                            }
                                        }
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                    final ImageView soundIcon = (ImageView) soundLayout2.findViewById(R.id.icon);
                    String soundString = this.prefs.getString("selectSoundIcon", "1");
                    soundIcon.setImageDrawable(ContactUtils.getSoundIcon(this.getActivity(), soundString,
                            this.prefs.getInt("key_sound_icon_color", -614926)));
                    soundIcon.setVisibility(View.VISIBLE);
                    final LinearLayout cutSoundLayout = (LinearLayout) soundLayout2.findViewById(R.id.baseLayout);
                    cutSoundLayout.removeView((TextView) soundLayout2.findViewById(R.id.subText));
                    // ringtoneText is overwritten for every row, so after the loop it refers to
                    // the last sound row, the one onActivityResult updates.
                    this.ringtoneText = (TextView) soundLayout2.findViewById(R.id.text);
                    this.ringtoneText.setTextSize((float) this.fontSize);
                    this.ringtoneText.setTextColor(this.textColor);
                    // A null ringtoneTitle shows as "Default ringtone".
                    if (label3 == null) this.ringtoneText.setText("Default ringtone");
                    else this.ringtoneText.setText(label3);
                    // The text fills the row height and gets a 10 dp bottom margin, converted to
                    // pixels.
                    this.ringtoneText.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    final ViewGroup.MarginLayoutParams aMargin = (ViewGroup.MarginLayoutParams) this.ringtoneText.getLayoutParams();
                    aMargin.setMargins(0, 0, 0, ContactUtils.dpToPx(this.getActivity(), 10));
                    soundLayout.addView(soundLayout2);
                    ++i9;
                }
            }
        }
    }

    /**
     * Sets the selected state to flag and recolours the star. Selected under theme "2" uses the
     * accent colour; selected under "0" or "1" uses blue2 or pink only when tinting is enabled; a
     * selected star in any other case keeps its current filter; an unselected star always turns
     * darkGray. The star listener reads isSelected, so this method decides what the next tap
     * toggles to.
     */
    private void updateStarred(final boolean flag, final ImageView starred) {
        starred.setSelected(flag);
        String themeKey = ContactsApplication.getInstance().getThemeType();
        if (flag && "2".equals(themeKey)) {
            starred.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
        } else {
            if (flag && !"2".equals(themeKey)) {
                if (ContactUtils.isTintEnabled()) {
                    if ("0".equals(themeKey)) {
                        starred.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.blue2), PorterDuff.Mode.SRC_IN);
                    } else if ("1".equals(themeKey)) {
                        starred.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.pink), PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                starred.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.darkGray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Creates a fragment that waits for the loader: only URI and PROFILE_FLAG are set, so hasData
     * is false, the progress view shows, and the group and account arguments read as false and
     * null.
     */
    public static ContactDetailFragment2 newInstance(final String contactUri, final boolean profileFlag) {
        final ContactDetailFragment2 fragment = new ContactDetailFragment2();
        final Bundle arguments = new Bundle();
        arguments.putString("URI", contactUri);
        arguments.putBoolean("PROFILE_FLAG", profileFlag);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Stores each value under its own key and sets HAS_DATA to true. onCreateView builds the
     * prefilled contact from NAME, FURIGANA_SEI, FURIGANA_NA, NICKNAME, PHONE_NO, EMAIL, THUMBNAIL
     * and STARRED, and copies IS_GROUP_MEMBER, ACCOUNT_TYPE and ACCOUNT_NAME into fields.
     * PROFILE_FLAG is not set, so it reads as false.
     */
    public static ContactDetailFragment2 newInstanceWithData(final String contactUri, final String name, final int id, final String furiganaSei, final String furiganaNa, final String familyName, final String givenName, final ArrayList<String> nickname, final ArrayList<String> phoneNo, final ArrayList<String> email, final ArrayList<String> organization, final String thumbnail, final int dataId, final int rowContactId, final String starred, final boolean isGroupMember, final String accountType, final String accountName) {
        final ContactDetailFragment2 fragment = new ContactDetailFragment2();
        final Bundle arguments = new Bundle();
        arguments.putString("URI", contactUri);
        arguments.putString("NAME", name);
        arguments.putInt("ID", id);
        arguments.putString("FURIGANA_SEI", furiganaSei);
        arguments.putString("FURIGANA_NA", furiganaNa);
        arguments.putString("FAMILY_NAME", familyName);
        arguments.putString("GIVEN_NAME", givenName);
        arguments.putStringArrayList("NICKNAME", nickname);
        arguments.putStringArrayList("PHONE_NO", phoneNo);
        arguments.putStringArrayList("EMAIL", email);
        arguments.putStringArrayList("ORGANIZATION", organization);
        arguments.putString("THUMBNAIL", thumbnail);
        arguments.putInt("DATA_ID", dataId);
        arguments.putInt("ROW_CONTACT_ID", rowContactId);
        arguments.putString("STARRED", starred);
        arguments.putBoolean("HAS_DATA", true);
        arguments.putBoolean("IS_GROUP_MEMBER", isGroupMember);
        arguments.putString("ACCOUNT_TYPE", accountType);
        arguments.putString("ACCOUNT_NAME", accountName);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Handles ringtone results first and photo results second. Each request code matches at most
     * one branch, and a result that is not OK or carries another code, such as 0 from the default
     * apps screen, changes nothing.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 1 reads the URI from the ringtone picker's picked-URI extra, and request 5 takes
        // it from the intent data. Both store it as custom_ringtone on contactUri through a
        // background batch.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Uri uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                final String uriString = uri.toString();
                // The title comes from RingtoneManager. When no Ringtone is returned, the URI is
                // still saved but the row text stays as it was.
                final Ringtone ringtone = RingtoneManager.getRingtone(
                        this.getActivity(), uri);
                String s = null;
                if (ringtone != null) s = ringtone.getTitle(this.getActivity());
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // One update operation writes custom_ringtone on contactUri and runs in
                // ContactUpdateTask on the thread pool executor. The row text changes right away,
                // before that write has finished.
                final ContentProviderOperation build = ContentProviderOperation
                        .newUpdate(Uri.parse(this.contactUri))
                        .withValue("custom_ringtone", uriString)
                        .build();
                operations.add(build);
                new ContactUpdateHelper.ContactUpdateTask(this.getActivity()
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operations});
                if (this.ringtoneText != null && s != null) {
                    this.ringtoneText.setText(s);
                }
            }
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            final Uri uri2 = intent.getData();
            if (uri2 != null) {
                final String uriString2 = uri2.toString();
                final Ringtone ringtone2 = RingtoneManager.getRingtone(
                        this.getActivity(), uri2);
                String s2 = null;
                if (ringtone2 != null) s2 = ringtone2.getTitle(this.getActivity());
                final ArrayList<ContentProviderOperation> operations2 = new ArrayList<>();
                final ContentProviderOperation build2 = ContentProviderOperation.newUpdate(
                        Uri.parse(this.contactUri))
                        .withValue("custom_ringtone", uriString2)
                        .build();
                operations2.add(build2);
                new ContactUpdateHelper.ContactUpdateTask(this.getActivity())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{operations2});
                if (this.ringtoneText != null && s2 != null) {
                    this.ringtoneText.setText(s2);
                }
            }
        }

        // Photo results: codes 7 and 2 go to cropImage with the code passed along, codes 3 and 4
        // go to savePhotoFromIntent with the returned intent.
        if (resultCode == Activity.RESULT_OK && (requestCode == 7 || requestCode == 2)) {
            this.cropImage(intent, requestCode);
        } else {
            if (resultCode == Activity.RESULT_OK && (requestCode == 3 || requestCode == 4)) {
                this.savePhotoFromIntent(this.getActivity(), intent);
            }
        }
    }

    /**
     * Joins the non-empty nickname names, each followed by a space, so "x" and "y" give "x y " with a
     * trailing space. No nicknames gives empty text.
     */
    private void bindNicknames() {
        final StringBuilder nicknames = new StringBuilder();
        if (this.nicknames2 != null && this.nicknames2.size() > 0) {
            for (int i = 0; i < this.nicknames2.size(); ++i) {
                if (!TextUtils.isEmpty(this.nicknames2.get(i).name)) {
                    nicknames.append(this.nicknames2.get(i).name);
                    nicknames.append(" ");
                }
            }
        }
        // The nickname line uses subFontSize like the furigana and gets an empty string when there
        // are no nicknames, so the view stays in place but shows nothing.
        final TextView nicknameView = (TextView) this.contentView.findViewById(R.id.nickname);
        nicknameView.setText(nicknames.toString());
        nicknameView.setTextSize((float) this.subFontSize);
        nicknameView.setTextColor(this.textColor);
    }

    /**
     * Adds a one-pixel line that spans the container minus margin on each side, coloured by theme.
     * Theme "0" and unknown keys use blue2. LayoutParams sizes are in pixels.
     */
    private static void addDivider(final LinearLayout container, final int margin) {
        // Made with the application context as a fresh View on every call, so each divider is its
        // own child of the container.
        final View divider = new View(ContactsApplication.getInstance());
        final String themeKey = ContactsApplication.getInstance().getThemeType();
        if ("0".equals(themeKey)) {
            divider.setBackgroundResource(R.color.blue2);
        } else {
            if ("1".equals(themeKey)) {
                divider.setBackgroundResource(R.color.pink);
            } else {
                if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                    divider.setBackgroundColor(ContactsApplication.getInstance().accentColor);
                } else {
                    divider.setBackgroundResource(R.color.blue2);
                }
            }
        }
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(margin, 0, margin, 0);
        container.addView(divider, params);
    }

    /**
     * Reads contact.groups, so contact must be non-null, as bindContact ensures. A non-empty list
     * is replaced by the copy from ContactUtils.copyGroupList, and if that throws the original
     * list is kept. Null or empty lists are returned unchanged.
     */
    private ArrayList<GroupEntry> getGroupList() {
        ArrayList<GroupEntry> groups = this.contact.groups;
        if (groups != null && groups.size() > 0) {
            try {
                groups = (ArrayList<GroupEntry>) ContactUtils.copyGroupList(ContactsApplication.getInstance(), groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return groups;
    }

    /**
     * Item ids 0 to 8 are what onOptionsItemSelected switches on. Profile screens get only copy
     * (4) and share (3); other screens get the star toggle (0), edit (1), delete (2), share (3)
     * and shortcuts (5 to 8). The star title is set here from isStarred and refreshed in
     * onPrepareOptionsMenu.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (this.profileFlag) {
            menu.add(0, 4, 0, this.getString(R.string.copy));
            menu.add(0, 3, 3, this.getString(R.string.share));
        } else {
            if (this.contact != null && this.isStarred()) {
                menu.add(0, 0, 0, this.getString(R.string.removeFromStarred));
            } else {
                menu.add(0, 0, 0, this.getString(R.string.addStarred));
            }
            menu.add(0, 1, 1, this.getString(R.string.editContactTitle));
            menu.add(0, 2, 2, this.getString(R.string.deleteContact));
            menu.add(0, 3, 3, this.getString(R.string.share));
            menu.add(0, 5, 5, this.getString(R.string.shortcutMenuName));
            menu.add(0, 6, 6, this.getString(R.string.shortcutCallMenuName));
            menu.add(0, 7, 7, this.getString(R.string.shortcutMailMenuName));
            menu.add(0, 8, 8, this.getString(R.string.shortcutSMSMenuName));
        }
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        // In profile mode item 0 does not exist and findItem returns null, so menuItem is used
        // only inside the non-profile branch.
        final MenuItem menuItem = menu.findItem(0);
        if (!this.profileFlag) {
            if (this.contact != null && this.isStarred()) {
                menuItem.setTitle(this.getString(R.string.removeFromStarred));
            } else {
                menuItem.setTitle(this.getString(R.string.addStarred));
            }
        }
    }

    /**
     * Returns true for every id, including ones no case handles.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                this.toggleStarred();
                break;
            }
            case 1: {
                this.pickAccountAndEdit();
                break;
            }
            case 2: {
                // The delete dialog appears only once a contact object exists. Its message is a
                // padded TextView showing confirmDeleteText filled with the display name.
                if (this.contact != null) {
                    final TextView message = new TextView(this.getActivity());
                    final int margin = ContactUtils.dpToPx(this.getActivity(), 10);
                    message.setPadding(margin, margin, margin, margin);
                    message.setText(this.getString(R.string.confirmDeleteText,
                            this.contact.displayName));
                    TextViewCompat.setTextAppearance(message, android.R.style.TextAppearance_Medium);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(this.getString(R.string.deleteContactPrompt));
                    builder.setView(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            try {
                                // The contact is deleted through the lookup URI built from lookupKey. On
                                // success the change is announced and the hosting activity closes.
                                // On any exception the activity stays open and the error is only
                                // logged.
                                final Uri deleteUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                        ContactDetailFragment2.this.contact.lookupKey);
                                ContactDetailFragment2.this.getActivity().getContentResolver().delete(deleteUri, null, null);
                                ContactUtils.refreshContacts(ContactDetailFragment2.this.getActivity());
                                ContactDetailFragment2.this.getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                }
                            });
                    builder.create().show();
                }
                break;
            }
            case 3: {
                ContactUtils.shareContact(this.getActivity(), this.contactUri, this.contact);
                break;
            }
            case 4: {
                this.copyContactInfo();
                break;
            }
            case 5: {
                // The menu shortcuts pass the whole contact; the call, mail and SMS variants here
                // take no number, unlike the row menus, which pass the chosen number or address.
                ContactUtils.createContactShortcut(this.getActivity(), this.contact, this.contactUri);
                break;
            }
            case 6: {
                ContactUtils.createCallShortcut(this.getActivity(), this.contact);
                break;
            }
            case 7: {
                ContactUtils.createMailShortcut(this.getActivity(), this.contact);
                break;
            }
            case 8: {
                ContactUtils.createSmsShortcut(this.getActivity(), this.contact);
                break;
            }
        }
        return true;
    }

    /**
     * Tap handler shared by the photo and the names area. It does nothing before loaded, and in
     * profile mode it opens copy/share. Otherwise it needs contact.photoUri to be non-null, a
     * field separate from the photos list used for display, and then offers six actions whose
     * positions ActivityPhotoOptionListener receives.
     */
    private void bindPhotoClick(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (!ContactDetailFragment2.this.loaded) return;
                if (ContactDetailFragment2.this.profileFlag) ContactDetailFragment2.this.showCopyShareDialog();
                else {
                    if (ContactDetailFragment2.this.contact == null || ContactDetailFragment2.this.contact.photoUri == null) {
                        return;
                    }
                    final CharSequence[] array = {ContactDetailFragment2.this.getString(R.string.editName),
                            ContactDetailFragment2.this.getString(R.string.editNickname),
                            ContactDetailFragment2.this.getString(R.string.deleteNickname),
                            ContactDetailFragment2.this.getString(R.string.takePicture),
                            ContactDetailFragment2.this.getString(R.string.selectPhoto),
                            ContactDetailFragment2.this.getString(R.string.deletePhotoTitle)};
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailFragment2.this.getActivity());
                    builder.setTitle(ContactDetailFragment2.this.getString(R.string.selectDialogMess));
                    builder.setItems(array, new ActivityPhotoOptionListener(ContactDetailFragment2.this));
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Two items, copy at position 0 and share at 1, handled by ActivityOptionListener with this
     * fragment. Profile phone taps and profile photo taps open it.
     */
    private void showCopyShareDialog() {
        final CharSequence[] array = {this.getString(R.string.copy), this.getString(R.string.share)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getString(R.string.selectDialogMess));
        builder.setItems(array, new ActivityOptionListener(this));
        builder.create().show();
    }

    /**
     * Builds at most two lines: displayName followed by a newline, then the first phone number.
     * With displayName "X" and first number "123" the text is "X\n123". The same text is used as the clip label
     * and shown in a toast.
     */
    final void copyContactInfo() {
        final StringBuilder buffer = new StringBuilder();
        if (this.contact != null) {
            // Appending the char '\n' to the name puts a newline between it and the number.
            if (this.contact.displayName != null) buffer.append(this.contact.displayName + '\n');
            if (this.contact.phones != null && this.contact.phones.size() > 0 &&
                    this.contact.phones.get(0) != null && this.contact.phones.get(0).number != null) {
                buffer.append(this.contact.phones.get(0).number);
            }
        }
        // Runs even when contact is null; the clipboard then gets an empty string and the toast
        // shows nothing.
        final ClipboardManager clipboard = (ClipboardManager) this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(buffer.toString(), buffer.toString()));
        ContactUtils.showToast(this.getActivity(), buffer.toString());
    }

    /**
     * Tints a whole row view only when tinting is enabled; otherwise rows keep their own
     * drawables.
     */
    private void applyIconTint(final View view) {
        if (ContactUtils.isTintEnabled()) {
            ContactUtils.tintView(view, ContactUtils.getThemeColor(this.getActivity()));
        }
    }

    /**
     * Unregisters the observer only while the activity and its resolver are still there, then
     * drops every reference. Afterwards bindContact and setPhotoUri would meet null views, so
     * nothing may call them after this.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.getActivity() != null) {
            final ContentResolver cr = this.getActivity().getContentResolver();
            if (cr != null) {
                cr.unregisterContentObserver(this.contactObserver);
                this.contactObserver = null;
            }
        }
        this.contactLoader = null;
        this.contentView = null;
        this.progressLayout = null;
        this.contactUri = null;
        this.scrollView = null;
        this.ringtoneText = null;
        this.nicknames2 = null;
        this.unusedText = null;
        this.unusedLabel = null;
        this.contactObserver = null;
        this.spareView = null;
        this.placeholderView = null;
        this.prefs = null;
        this.pendingFlag = false;
        this.contact = null;
        this.fontSize = 0;
        this.subFontSize = 0;
        this.textColor = 0;
    }

    /**
     * Shows the photo at the URI in the header; a null URI leaves the header as it is.
     */
    final void setPhotoUri(final String uri) {
        // Looks the photo up in contentView, so it needs a live view; after onDestroy contentView
        // is null.
        final ImageView image = (ImageView) this.contentView.findViewById(R.id.photo);
        if (image != null && uri != null) {
            // Clearing first forces a reload when the same URI string is set again.
            image.setImageURI(null);
            image.setImageURI(Uri.parse(uri));
        }
    }

    /**
     * Crops the contact's photo at the URI, as cropImage crops a picked one, and saves the result
     * as its photo. mode goes on to cropImage.
     */
    final void cropPhoto(final String photo, final int mode) {
        if (photo == null) return;
        // A fresh temp URI from PhotoFileHelper goes into the inherited cropOutputUri before
        // cropImage runs, and the source photo is passed as the intent's data.
        this.cropOutputUri = PhotoFileHelper.getCroppedTempPhotoUri(this.getActivity());
        this.cropImage(new Intent().setData(Uri.parse(photo)), mode);
    }
}
