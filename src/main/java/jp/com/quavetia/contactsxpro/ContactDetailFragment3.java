/*
 * Edits one existing raw contact: a loader reads its data, the inherited editor form is filled
 * from it, and a save turns the difference between the loaded state and the edited form into one
 * ContactsContract batch. The factory methods put the contact URI, raw contact id and an optional
 * phone number or email address into the arguments; onCreateView reads them and wires the save
 * button, and onActivityCreated then starts the loader. onLoadFinished keeps the loaded
 * ContactBook in the shared contact field, takes a serialized snapshot in originalContact, appends
 * the argument phone or email, and builds one row per entry in each section. The save click copies
 * the form back into contact, pads each edited list with nulls up to the snapshot's length, and
 * passes both to buildUpdateOperations, which matches entries by list position. The resulting
 * batch goes to SaveContactTask, which applies it off the main thread and closes the activity
 * unless the batch failed.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.com.quavetia.contactsxpro.loader.ContactDetailLoader;
import jp.com.quavetia.contactsxpro.model.AddressEntry;
import jp.com.quavetia.contactsxpro.model.AddressInfo;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.CallStats;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.model.EmailEntry;
import jp.com.quavetia.contactsxpro.model.ImEntry;
import jp.com.quavetia.contactsxpro.model.Note;
import jp.com.quavetia.contactsxpro.model.Organization;
import jp.com.quavetia.contactsxpro.model.PhotoEntry;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactDetailFragment3 extends AddContactFragment implements
        LoaderManager.LoaderCallbacks<Map<String, Object>> {
    /**
     * Contact URI taken from the "URI" argument in onCreateView and handed to the loader in
     * onCreateLoader, so it must be set before the loader is created.
     */
    private String contactUri2 = null;
    /**
     * Kept so onLoadFinished can ask whether the loader has been reset before it uses a result.
     */
    private ContactDetailLoader loader = null;
    /**
     * Snapshot of the loaded contact, taken before the argument phone or email is appended and
     * before any edits. buildUpdateOperations compares against it position by position, and its
     * entries supply the Data._ID values for updates and deletes.
     */
    private ContactBook originalContact = null;
    /**
     * Becomes true once a non-null result has arrived. Until then the save click returns at once,
     * so no save runs without a snapshot to diff against.
     */
    private boolean dataLoaded = false;
    /**
     * Optional number from the "PHONE_NUMBER" argument. It is null when the fragment came from
     * another factory, and it is appended only when non-empty.
     */
    private String phoneNumber = null;
    /**
     * Optional address from the "EMAIL_ADDRESS" argument. Like phoneNumber, it is appended to the
     * loaded list only when non-empty.
     */
    private String emailAddress = null;
    /**
     * The data id of the edited raw contact's name row, set when the result arrives. It stays 0
     * when that raw contact has no name row, and buildUpdateOperations then inserts a name row
     * instead of updating one.
     */
    private int nameDataId = 0;
    /**
     * Id of the raw contact being edited. It is used by the loader, to pick the name row, to look
     * up the account row, and as RAW_CONTACT_ID on every inserted data row.
     */
    private long rawContactId = 0L;

    /**
     * The raw contact id is stored under AppConstants.rawContactIdKey and read back into
     * rawContactId in onCreateView.
     */
    public static ContactDetailFragment3 newInstance(String contactUri, long rawContactId) {
        ContactDetailFragment3 fragment = new ContactDetailFragment3();
        Bundle args = new Bundle();
        // The key "URI" must match the getString("URI") call in onCreateView; the three factories
        // use the same keys.
        args.putString("URI", contactUri);
        args.putLong(AppConstants.rawContactIdKey, rawContactId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, plus a phone number that is appended to the loaded numbers as a mobile
     * number.
     */
    public static ContactDetailFragment3 newInstanceWithPhone(String contactUri, String phoneNumber, long rawContactId) {
        ContactDetailFragment3 fragment = new ContactDetailFragment3();
        Bundle args = new Bundle();
        args.putString("URI", contactUri);
        // Read back with getString("PHONE_NUMBER"); the other factories leave this key out, so the
        // field stays null for them.
        args.putString("PHONE_NUMBER", phoneNumber);
        args.putLong(AppConstants.rawContactIdKey, rawContactId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, plus an email address that is appended to the loaded addresses as a
     * mobile address.
     */
    public static ContactDetailFragment3 newInstanceWithEmail(String contactUri, String emailAddress, long rawContactId) {
        ContactDetailFragment3 fragment = new ContactDetailFragment3();
        Bundle args = new Bundle();
        args.putString("URI", contactUri);
        // Read back with getString("EMAIL_ADDRESS"); without this key emailAddress stays null and
        // nothing is appended.
        args.putString("EMAIL_ADDRESS", emailAddress);
        args.putLong(AppConstants.rawContactIdKey, rawContactId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        try {
            // Loader id 0 with no args: the loader gets its inputs from contactUri2 and
            // rawContactId, which onCreateView has already set by the time onActivityCreated runs.
            // If initLoader throws, the trace is printed, no result arrives and dataLoaded stays
            // false, so save does nothing.
            this.getLoaderManager().initLoader(0, null, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int loaderId, Bundle args) {
        // Built from the fields read out of the arguments; the instance is also stored so
        // onLoadFinished can test isReset.
        this.loader = new ContactDetailLoader(this.getActivity(), contactUri2, rawContactId);
        return this.loader;
    }

    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> result) {
        // A result is skipped when the stored loader has been reset. A null field lets the result
        // through, since then there is no loader to ask.
        if (this.loader == null || !this.loader.isReset()) {
            if (result != null) {
                // Set before the null checks below, so save becomes possible as soon as any
                // non-null result map arrives.
                dataLoaded = true;
                // The contact comes from the "DATA" key of the result map and becomes the shared
                // contact that the save click later edits in place.
                contact = (ContactBook) result.get("DATA");
                // The copy is taken before the argument phone or email is appended. The appended
                // entry is therefore missing from the snapshot and sits past its end, so it is
                // saved as an insert and never as an update.
                originalContact = deepCopy(contact);
                if (contact != null && contact.nameRows != null) {
                    // Scans every name row and keeps the data id of the one whose raw contact
                    // matches; if several match, the last one wins. With no match nameDataId keeps
                    // its previous value, 0 on a first load.
                    for (Organization nameRow : contact.nameRows) {
                        if (nameRow.rawContactId == rawContactId) {
                            nameDataId = nameRow.dataId;
                        }
                    }
                }
                // Example: the contact loaded with 2 phones, so the snapshot holds 2 and the
                // appended number becomes index 2. In buildUpdateOperations, 2 + 1 > 2 marks it as
                // new and it is inserted as TYPE_MOBILE.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    ArrayList<CallStats> phoneList = contact.phones;
                    CallStats newPhone = new CallStats();
                    newPhone.number = phoneNumber;
                    newPhone.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    phoneList.add(newPhone);
                    contact.phones = phoneList;
                }
                // Same scheme as for the phone: the address is added past the snapshot's last
                // email and is inserted with TYPE_MOBILE when the contact is saved.
                if (!TextUtils.isEmpty(emailAddress)) {
                    ArrayList<EmailEntry> emailList = contact.emails;
                    EmailEntry newEmail = new EmailEntry();
                    newEmail.address = emailAddress;
                    newEmail.type = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
                    emailList.add(newEmail);
                    contact.emails = emailList;
                }
                // All view setup below needs a loaded contact; for a null contact the form keeps
                // its layout defaults.
                if (contact != null) {
                    LayoutInflater inflater = LayoutInflater.from(this.getActivity());
                    final ContentResolver resolver = ContactsApplication.getInstance().getContentResolver();

                    // account name, type and icon of the raw contact
                    ContactRow mainRow = ContactUtils.loadContactRow(resolver, rawContactId);
                    // The account texts shown here are read back on save and passed to
                    // isValidContact; an empty view text is turned into null there.
                    accountTitleView.setText(mainRow.accountType);
                    accountNameView.setText(mainRow.accountName);

                    // mainRow.note is passed as the package name and mainRow.type as the resource
                    // id to PackageManager.getDrawable. With a null ApplicationInfo the package
                    // manager looks the application up itself.
                    if (mainRow.note != null) {
                        final PackageManager pm = getActivity().getPackageManager();
                        accountImageView.setImageDrawable(pm.getDrawable(mainRow.note, mainRow.type, null));
                    } else {
                        accountImageView.setImageDrawable(null);
                    }

                    // Theme "0" and "1" switch the star button's background drawable, while "2"
                    // tints the star with a color filter instead. Any other value, null included,
                    // is handled like "0". In each theme the button is selected only when the
                    // contact is starred.
                    if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
                        starButton.setBackgroundResource(R.drawable.starred_button_blue);
                        if (ContactUtils.isStarred(contact)) {
                            starButton.setSelected(true);
                        }
                    } else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
                        starButton.setBackgroundResource(R.drawable.starred_button_pink);
                        if (ContactUtils.isStarred(contact)) {
                            starButton.setSelected(true);
                        }
                    } else if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
                        if (ContactUtils.isStarred(contact)) {
                            starButton.setSelected(true);
                            starButton.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            starButton.setColorFilter(getResources().getColor(R.color.darkGray), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        starButton.setBackgroundResource(R.drawable.starred_button_blue);
                        if (ContactUtils.isStarred(contact)) {
                            starButton.setSelected(true);
                        }
                    }

                    //load contact photo
                    int photoHeight = photoView.getHeight();
                    int photoWidth = photoView.getWidth();
                    // Only the first photo entry counts. Without one, or with an empty URI, a
                    // default image and the inherited defaultColor background are shown.
                    if (contact.photos == null || contact.photos.isEmpty() ||
                            TextUtils.isEmpty(contact.photos.get(0).photoUri)) {
                        photoView.setImageResource(R.drawable.profile_man5);
                        photoView.setBackgroundColor(defaultColor);
                    } else {
                        // Clearing first makes the view reload, because ImageView skips a URI
                        // equal to the one it already shows.
                        photoView.setImageURI(null);
                        photoView.setImageURI(Uri.parse(contact.photos.get(0).photoUri));
                    }
                    // The sizes were read before the image was set and are written back, so the
                    // photo view keeps its laid-out size whatever the image's size.
                    photoView.getLayoutParams().height = photoHeight;
                    photoView.getLayoutParams().width = photoWidth;
                    setupPhotoClick(photoView);

                    // Only non-empty values are written, so an empty name leaves whatever the
                    // field already holds.
                    if (!TextUtils.isEmpty(contact.familyName)) {
                        familyNameField.setText(contact.familyName);
                    }
                    if (!TextUtils.isEmpty(contact.givenName)) {
                        givenNameField.setText(contact.givenName);
                    }
                    // The japaneseNameOrder setting decides which pair of name fields is filled:
                    // phonetic family and given names, or the middle name. The save click makes
                    // the same choice through ContactUtils.usesSplitNames.
                    if (ContactsApplication.getInstance() != null && ContactUtils.isEnabled(ContactsApplication.getInstance().japaneseNameOrder)) {
                        if (!TextUtils.isEmpty(contact.phoneticFamilyName)) {
                            furiganaFamilyField.setText(contact.phoneticFamilyName);
                        }
                        if (!TextUtils.isEmpty(contact.phoneticGivenName)) {
                            furiganaGivenField.setText(contact.phoneticGivenName);
                        }
                    } else {
                        if (!TextUtils.isEmpty(contact.middleName)) {
                            middleNameField.setText(contact.middleName);
                        }
                    }

                    LinearLayout phoneView = (LinearLayout) rootView.findViewById(R.id.phone_layout);

                    CallStats callStats;
                    // The phone section always gets a first row: the first loaded phone, or an
                    // empty CallStats when there is none, so the user has a field to type in. The
                    // add button is shown only when a phone was loaded.
                    if (contact != null && contact.phones != null && contact.phones.size() > 0) {
                        callStats = contact.phones.get(0);
                        addPhoneView.setVisibility(View.VISIBLE);
                    } else {
                        callStats = new CallStats();
                    }
                    addPhoneRow(inflater, phoneView, addPhoneView, phoneEntries, callStats);

                    // Rows for the second phone onwards, in list order. The order matters because
                    // the save diff pairs entries with the snapshot by index.
                    if (contact.phones != null && contact.phones.size() > 1) {
                        for (int i = 1; i < contact.phones.size(); i++) {
                            addPhoneRow(inflater, phoneView, addPhoneView, phoneEntries, contact.phones.get(i));
                        }
                        addPhoneView.setVisibility(View.VISIBLE);
                    }

                    // Each click appends a new blank row to phoneEntries. A blank entry past the
                    // snapshot's length is skipped on save because its number is empty.
                    addPhoneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new empty entry adds an empty row for the user to fill in.
                            addPhoneRow(inflater, phoneView, addPhoneView, phoneEntries, new CallStats());
                        }
                    });

                    LinearLayout emailView = (LinearLayout) rootView.findViewById(R.id.email_layout);

                    EmailEntry emailEntry;
                    // The email section follows the phone pattern: a first row always exists,
                    // filled from the first loaded address or left blank.
                    if (contact != null && contact.emails != null && contact.emails.size() > 0) {
                        emailEntry = contact.emails.get(0);
                        addEmailView.setVisibility(View.VISIBLE);
                    } else {
                        emailEntry = new EmailEntry();
                    }
                    addEmailRow(inflater, emailView, addEmailView, emailEntries, emailEntry);

                    // The remaining addresses get rows in order, keeping index positions aligned
                    // with the snapshot for the save diff.
                    if (contact.emails != null && contact.emails.size() > 1) {
                        for (int i = 1; i < contact.emails.size(); i++) {
                            addEmailRow(inflater, emailView, addEmailView, emailEntries, contact.emails.get(i));
                        }
                        addEmailView.setVisibility(View.VISIBLE);
                    }

                    // Adds a blank email row; an empty address at a new index produces no insert
                    // on save.
                    addEmailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addEmailRow(inflater, emailView, addEmailView, emailEntries, new EmailEntry());
                        }
                    });

                    LinearLayout eventView = (LinearLayout) rootView.findViewById(R.id.event_layout);

                    Email eventEntry;
                    // Event entries are held in the Email model type. As with phones, one row is
                    // always built, blank when there are no events.
                    if (contact != null && contact.events != null && contact.events.size() > 0) {
                        eventEntry = contact.events.get(0);
                        addEventView.setVisibility(View.VISIBLE);
                    } else {
                        eventEntry = new Email();
                    }
                    addEventRow(inflater, eventView, addEventView, eventEntries, eventEntry);

                    // Further event rows follow in list order, keeping positions aligned with the
                    // snapshot.
                    if (contact.events != null && contact.events.size() > 1) {
                        for (int i = 1; i < contact.events.size(); i++) {
                            addEventRow(inflater, eventView, addEventView, eventEntries, contact.events.get(i));
                        }
                        addEventView.setVisibility(View.VISIBLE);
                    }

                    // Adds a blank event row. Events without a start date are skipped when the
                    // insert operations are built.
                    addEventView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addEventRow(inflater, eventView, addEventView, eventEntries, new Email());
                        }
                    });

                    // The stored ringtone comes from the first photo entry; an empty value becomes
                    // a null URI. If parsing throws, the trace is printed and ringtoneUri keeps
                    // its previous value. buildUpdateOperations compares this field against the
                    // snapshot's ringtone.
                    if (contact != null && contact.photos != null && !contact.photos.isEmpty()) {
                        try {
                            ringtoneUri = TextUtils.isEmpty(contact.photos.get(0).ringtoneUri) ? null :
                                    Uri.parse(contact.photos.get(0).ringtoneUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ((TextView) rootView.findViewById(R.id.soundTitle)).setText(getString(R.string.soundTitle) + ":");

                    // Fills the sound row from the contact, after ringtoneUri has been set from it
                    // above.
                    bindSoundRow(rootView, contact);

                    LinearLayout organiLayout = (LinearLayout) rootView.findViewById(R.id.organi_layout);

                    // Unlike phones and emails, optional sections get no blank row when empty. The
                    // layout and its add button are shown only when loaded data exists, and
                    // otherwise stay as the layout defines them.
                    if (contact.organizations != null && contact.organizations.size() > 0) {
                        for (int i = 0; i < contact.organizations.size(); i++) {
                            addOrganiRow(inflater, organiLayout, addOrganiView, orgEntries, contact.organizations.get(i));
                        }
                        organiLayout.setVisibility(View.VISIBLE);
                        addOrganiView.setVisibility(View.VISIBLE);
                    }

                    // Reveals the organization layout, which may still be hidden, before appending
                    // a blank entry.
                    addOrganiView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            organiLayout.setVisibility(View.VISIBLE);
                            addOrganiRow(inflater, organiLayout, addOrganiView, orgEntries, new BaseContact());
                        }
                    });

                    //组
                    LinearLayout groupLayout = (LinearLayout) rootView.findViewById(R.id.group_layout);

                    // One group row is built for the whole contact rather than one per group, and
                    // the add button is hidden so a second group row can't be added.
                    // buildUpdateOperations refuses to save a contact with no groups.
                    if (contact.groups != null && contact.groups.size() > 0) {
                        addGroupRow(inflater, groupLayout, addGroupView, contact, false);
                        groupLayout.setVisibility(View.VISIBLE);
                        addGroupView.setVisibility(View.GONE);
                    }

                    // Shows the group layout and builds the single group row on demand, passing
                    // true where the loaded case passes false, then hides the button.
                    addGroupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            groupLayout.setVisibility(View.VISIBLE);
                            addGroupView.setVisibility(View.GONE);
                            addGroupRow(inflater, groupLayout, addGroupView, contact, true);
                        }
                    });

                    //地址
                    LinearLayout addressLayout = (LinearLayout) rootView.findViewById(R.id.address_layout);

                    // One row per loaded address. Saved addresses are later checked with
                    // isValidAddress, so blank rows added here produce no insert.
                    if (contact.addresses != null && contact.addresses.size() > 0) {
                        for (int i = 0; i < contact.addresses.size(); i++) {
                            addAddressRow(inflater, addressLayout, addAddressView, addressEntries, contact.addresses.get(i));
                        }
                        addressLayout.setVisibility(View.VISIBLE);
                        addAddressView.setVisibility(View.VISIBLE);
                    }

                    // Reveals the address layout and appends an empty AddressEntry row.
                    addAddressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addressLayout.setVisibility(View.VISIBLE);
                            addAddressRow(inflater, addressLayout, addAddressView, addressEntries, new AddressEntry());
                        }
                    });

                    //网址
                    LinearLayout websiteLayout = (LinearLayout) rootView.findViewById(R.id.website_layout);

                    // Website rows use the AddressInfo type. They are built per entry and matched
                    // by index when saving.
                    if (contact.websites != null && contact.websites.size() > 0) {
                        for (int i = 0; i < contact.websites.size(); i++) {
                            addWebsiteRow(inflater, websiteLayout, addWebsiteView, websiteEntries, contact.websites.get(i));
                        }
                        websiteLayout.setVisibility(View.VISIBLE);
                        addWebsiteView.setVisibility(View.VISIBLE);
                    }

                    // Appends an empty AddressInfo row; on save, entries with an empty URL are not
                    // inserted.
                    addWebsiteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            websiteLayout.setVisibility(View.VISIBLE);
                            addWebsiteRow(inflater, websiteLayout, addWebsiteView, websiteEntries, new AddressInfo());
                        }
                    });

                    //备注
                    final LinearLayout memoLayout = (LinearLayout) rootView.findViewById(R.id.memo_layout);

                    // The memo row edits only the first note and is built only when that note has
                    // text. Otherwise it appears after the add button is clicked, and the button
                    // is then hidden, so there is at most one memo row.
                    if (contact != null && contact.notes != null && !contact.notes.isEmpty() &&
                            !TextUtils.isEmpty(contact.notes.get(0).text)) {
                        addMemoRow(inflater, memoLayout, addMemoView, contact);
                        memoLayout.setVisibility(View.VISIBLE);
                        addMemoView.setVisibility(View.GONE);
                    }

                    // Builds the memo row on demand and hides its button, matching the loaded case
                    // above.
                    addMemoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            memoLayout.setVisibility(View.VISIBLE);
                            addMemoView.setVisibility(View.GONE);
                            addMemoRow(inflater, memoLayout, addMemoView, contact);
                        }
                    });

                    //别名
                    LinearLayout nicknameLayout = (LinearLayout) rootView.findViewById(R.id.nickname_layout);
                    // Nickname rows use the Note type, one per loaded entry, kept in index order
                    // for the save diff.
                    if (contact.nicknames != null && contact.nicknames.size() > 0) {
                        for (int i = 0; i < contact.nicknames.size(); i++) {
                            addNicknameRow(inflater, nicknameLayout, addNicknameView, nicknameEntries, contact.nicknames.get(i));
                        }
                        nicknameLayout.setVisibility(View.VISIBLE);
                        addNicknameView.setVisibility(View.VISIBLE);
                    }

                    // Appends an empty Note row; an empty name is not inserted on save.
                    addNicknameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nicknameLayout.setVisibility(View.VISIBLE);
                            addNicknameRow(inflater, nicknameLayout, addNicknameView, nicknameEntries, new Note());
                        }
                    });

                    //IM
                    LinearLayout imLayout = (LinearLayout) rootView.findViewById(R.id.im_layout);
                    // One row per loaded IM entry; positions line up with the snapshot's ims list.
                    if (contact.ims != null && contact.ims.size() > 0) {
                        for (int i = 0; i < contact.ims.size(); i++) {
                            addImRow(inflater, imLayout, addImView, imEntries, contact.ims.get(i));
                        }
                        imLayout.setVisibility(View.VISIBLE);
                        addImView.setVisibility(View.VISIBLE);
                    }

                    // Appends an empty ImEntry row; entries with empty data are skipped on save.
                    addImView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imLayout.setVisibility(View.VISIBLE);
                            addImRow(inflater, imLayout, addImView, imEntries, new ImEntry());
                        }
                    });

                    // Runs once every section has been built, so focus lands on the name fields of
                    // the filled form.
                    requestNameFocus();
                }
            }
        }
    }

    /**
     * Deep copies the contact through serialization; returns null if that fails.
     */
    private static ContactBook deepCopy(ContactBook obj) {
        // Writing and reading back the whole object graph gives a copy that shares no mutable
        // lists with the source, so edits to contact can't reach the snapshot. Any failure, such
        // as a non-serializable nested value, is printed and yields null.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ContactBook cloneObj;
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            objectOutputStream.flush();

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            cloneObj = (ContactBook) new ObjectInputStream(byteArrayInputStream).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            cloneObj = null;
        }
        return cloneObj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call creates rootView and the inherited form views that the rest of this
        // method and onLoadFinished rely on.
        super.onCreateView(inflater, container, savedInstanceState);
        // The arguments are read here, before onActivityCreated starts the loader that uses
        // contactUri2 and rawContactId.
        contactUri2 = getArguments().getString("URI");
        phoneNumber = getArguments().getString("PHONE_NUMBER");
        emailAddress = getArguments().getString("EMAIL_ADDRESS");
        rawContactId = getArguments().getLong(AppConstants.rawContactIdKey);
        ((ImageView) rootView.findViewById(R.id.downArrow)).setVisibility(View.GONE);

        //Save button OnClickListener
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the loader has delivered data are ignored, since there is no
                // snapshot yet to compare against.
                if (!dataLoaded) {
                    return;
                }

                // ignore repeated clicks within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                    return;
                }
                // Example: clicks at 10 000 ms and 10 600 ms of elapsed realtime differ by 600 ms,
                // which is under 1000, so the second returns. Elapsed realtime is not affected by
                // wall-clock changes.
                lastClickTime = SystemClock.elapsedRealtime();

                //familyName
                String familyName = familyNameField.getText() == null ? null : familyNameField.getText().toString();
                // Form values are written straight into the loaded contact object; the deep-copied
                // snapshot keeps the loaded values for comparison.
                contact.familyName = familyName;
                //givenName
                String givenName = givenNameField.getText() == null ? null : givenNameField.getText().toString();
                contact.givenName = givenName;

                // Only the name pair in use is copied back. The other pair keeps its loaded value,
                // which buildUpdateOperations writes in the same split or simple mode.
                if (ContactUtils.usesSplitNames()) {
                    if (furiganaFamilyField != null) {
                        String furiganaFamily = furiganaFamilyField.getText() == null ? null : furiganaFamilyField.getText().toString();
                        contact.phoneticFamilyName = furiganaFamily;
                    }
                    if (furiganaGivenField != null) {
                        String furiganaGiven = furiganaGivenField.getText() == null ? null : furiganaGivenField.getText().toString();
                        contact.phoneticGivenName = furiganaGiven;
                    }
                } else {
                    if (middleNameField != null) {
                        String middleName = middleNameField.getText() == null ? null : middleNameField.getText().toString();
                        contact.middleName = middleName;
                    }
                }

                // pad the edited lists with nulls so removed rows line up with the original ones
                if (originalContact.phones!=null && phoneEntries!=null && originalContact.phones.size()>phoneEntries.size()) {
                    // Entries are compared by index, so the edited list must reach the snapshot's
                    // length for every original index to be visited. Example: 3 original phones
                    // and 2 entries gives one null. Index 2 is then null against a real row and
                    // becomes a delete, while index 1, now holding the third row's values, updates
                    // the second row's data id.
                    int i1 = originalContact.phones.size();
                    int size1 = phoneEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        phoneEntries.add(null);
                    }
                }
                // contact.phones is now the entry list itself, so the diff reads the rows' current
                // values, padding included.
                contact.phones = phoneEntries;

                // Same padding for emails: one trailing null for each original address beyond the
                // entry count.
                if (originalContact.emails!=null && emailEntries!=null && originalContact.emails.size()>emailEntries.size()) {
                    int i1 = originalContact.emails.size();
                    int size1 = emailEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        emailEntries.add(null);
                    }
                }
                // The padded entry list becomes the edited email list compared with the snapshot.
                contact.emails = emailEntries;

                // Event padding, so events removed from the form become deletes of the trailing
                // original rows.
                if (originalContact.events!=null && eventEntries!=null && originalContact.events.size()>eventEntries.size()) {
                    int i1 = originalContact.events.size();
                    int size1 = eventEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        eventEntries.add(null);
                    }
                }
                contact.events = eventEntries;

                // Organization padding; a trailing null makes the matching original organization
                // row be deleted.
                if (originalContact.organizations!=null && orgEntries!=null && originalContact.organizations.size()>orgEntries.size()) {
                    int i1 = originalContact.organizations.size();
                    int size1 = orgEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        orgEntries.add(null);
                    }
                }
                contact.organizations = orgEntries;

                // Address padding with the same rule: the entry list grows to the snapshot's size.
                if (originalContact.addresses!=null && addressEntries!=null && originalContact.addresses.size()>addressEntries.size()) {
                    int addressList1 = originalContact.addresses.size();
                    int addressEntries1 = addressEntries.size();
                    for (int i = 0; i < addressList1 - addressEntries1; i++) {
                        addressEntries.add(null);
                    }
                }
                contact.addresses = addressEntries;

                // Website padding; a null at an original index deletes that row's data id.
                if (originalContact.websites!=null && websiteEntries!=null && originalContact.websites.size()>websiteEntries.size()) {
                    int i1 = originalContact.websites.size();
                    int size1 = websiteEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        websiteEntries.add(null);
                    }
                }
                contact.websites = websiteEntries;

                // Nickname padding; without it, nicknames removed from the form would never reach
                // the delete branch.
                if (originalContact.nicknames!=null && nicknameEntries!=null && originalContact.nicknames.size()>nicknameEntries.size()) {
                    int i1 = originalContact.nicknames.size();
                    int size1 = nicknameEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        nicknameEntries.add(null);
                    }
                }
                contact.nicknames = nicknameEntries;

                // IM padding to the snapshot's length.
                if (originalContact.ims!=null && imEntries!=null && originalContact.ims.size()>imEntries.size()) {
                    int i1 = originalContact.ims.size();
                    int size1 = imEntries.size();
                    for (int i = 0; i < i1 - size1; i++) {
                        imEntries.add(null);
                    }
                }
                contact.ims = imEntries;

                if (originalContact.websites!=null && websiteEntries!=null && originalContact.websites.size()>websiteEntries.size()) {
                    int websiteList1 = originalContact.websites.size();
                    int websiteEntries1 = websiteEntries.size();
                    for (int i = 0; i < websiteList1 - websiteEntries1; i++) {
                        websiteEntries.add(null);
                    }
                }
                contact.websites = websiteEntries;

                // An empty account view text becomes null before validation.
                String accountType = TextUtils.isEmpty(accountTitleView.getText()) ? null : accountTitleView.getText().toString();
                String accountName = TextUtils.isEmpty(accountNameView.getText()) ? null : accountNameView.getText().toString();
                // The photo bytes and the changed flag travel on the contact. isSelected() is read
                // back in buildUpdateOperations to decide whether the photo is written or cleared.
                contact.photoBytes = photoBytes;
                contact.setSelected(photoChanged);

                // The first entry (the picked photo's, if any) carries the star state, which
                // buildUpdateOperations reads from it. starred stays unset when not selected.
                PhotoEntry photoEntry = photoEntries.isEmpty() ? new PhotoEntry() : photoEntries.get(0);
                // Only the selected state is written here; an entry's starred value is not reset
                // when the button is off.
                if (starButton.isSelected()) {
                    photoEntry.starred = "1";
                }
                // After this the photo list is not empty, so buildUpdateOperations emits a starred
                // update on every save.
                if (photoEntries.isEmpty()) photoEntries.add(photoEntry);
                contact.photos = photoEntries;

                // The snapshot and the edited contact are diffed together with the name row id and
                // the raw contact id chosen at load time.
                final ArrayList<ContentProviderOperation> operationList =
                        buildUpdateOperations(getActivity(), accountType, accountName, originalContact, contact, nameDataId, rawContactId);

                // A null list means validation failed and a dialog has been shown, so nothing is
                // saved. An empty list is still applied, and the activity then closes.
                if (operationList != null) {
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    new SaveContactTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, operationList);
                }
            }
        });

        return rootView;
    }

    /**
     * Compares originalCont with contactDet and returns the batch that turns one into the other.
     * It returns null when validation fails, and otherwise a list that may be empty. nameDataId is the
     * Data._ID of the name row to change; a value of 0 makes the name write an insert.
     * rawId is written as RAW_CONTACT_ID on every inserted data row.
     */
    private ArrayList<ContentProviderOperation> buildUpdateOperations(Context context, String accountType,
                                                                      String accountName, ContactBook originalCont,
                                                                      ContactBook contactDet, int nameDataId, long rawId) {
        // Account and contact validation is done by ContactUtils; on failure the method returns
        // null before building any operation.
        if (!ContactUtils.isValidContact(context, accountType, accountName, contactDet)) {
            return null;
        }
        // A contact with no groups is rejected with a message dialog with an empty title. This
        // guarantees that the group diff at the end runs.
        if (contactDet.getGroups() == null || contactDet.getGroups().isEmpty()) {
            ContactUtils.showMessageDialog(context, "", context.getString(R.string.noGroupErrorMess));
            return null;
        }

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // The same switch as in the save click decides whether the phonetic names or the middle
        // name go into the name row.
        boolean isSplitName = ContactUtils.usesSplitNames();

        // A zero nameDataId means no existing name row is known, so a new StructuredName row is inserted.
        // Otherwise the existing row is updated.
        if (nameDataId == 0) {
            // An insert is added only when the names differ from the snapshot. The split mode
            // writes given, family and both phonetic names; the simple mode below writes given,
            // family and middle.
            if (isSplitName) {
                //name
                if (!ContactUtils.sameName(originalCont, contactDet)) {
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDet.getGivenName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactDet.getFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contactDet.getPhoneticFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactDet.getPhoneticGivenName())
                            .build());
                }
            } else {
                //name
                if (!ContactUtils.sameSimpleName(originalCont, contactDet)) {
                    // Simple-mode insert: the middle name takes the place of the phonetic fields,
                    // and an unchanged name adds nothing.
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDet.getGivenName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactDet.getFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactDet.getMiddleName())
                            .build());
                }
            }
        } else {
            if (isSplitName) {
                //name
                if (!ContactUtils.sameName(originalCont, contactDet)) {
                    // The update is selected by both raw contact id and data id, so only this raw
                    // contact's known name row changes. MIMETYPE is written with the value the row
                    // already has.
                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data._ID + " = ?",
                                    new String[]{String.valueOf(rawId), String.valueOf(nameDataId)})
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDet.getGivenName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactDet.getFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contactDet.getPhoneticFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactDet.getPhoneticGivenName())
                            .build());
                }
            } else {
                //name
                if (!ContactUtils.sameSimpleName(originalCont, contactDet)) {
                    // Simple-mode update of the same row, writing the middle name instead of the
                    // phonetic fields.
                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data._ID + " = ?",
                                    new String[]{String.valueOf(rawId), String.valueOf(nameDataId)})
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDet.getGivenName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactDet.getFamilyName())
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactDet.getMiddleName())
                            .build());
                }
            }
        }

        //starred
        if (contactDet.getPhotos() != null && !contactDet.getPhotos().isEmpty()) {
            // The starred flag is set on the contact's own URI, selected by contactId. STARRED
            // becomes true only when the first photo entry's starred value equals "1"; for null or
            // any other string it becomes false.
            operationList.add(ContentProviderOperation.newUpdate(Uri.parse(contactDet.getUri()))
                    .withSelection(ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactDet.contactId)})
                    .withValue(ContactsContract.Contacts.STARRED, "1".equals(contactDet.getPhotos().get(0).getStarred()))
                    .build());
        }

        //photo
        if (contactDet.isSelected()) {
            // With new bytes, the image is written at once through writePhoto from cropOutputUri
            // to the raw contact's display photo directory. This write happens outside the batch,
            // before the batch is applied.
            if (photoBytes != null) {
                Uri photoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                        ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
                writePhoto(getActivity(), cropOutputUri, photoUri, true);
            } else {
                // A changed photo with no bytes means the photo was removed: the raw contact's
                // Photo data row is looked up so its image can be cleared.
                String select = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawId +
                        " AND " + ContactsContract.Data.MIMETYPE + "=='" +
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
                ContentResolver cr = context.getContentResolver();
                Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, select, null, null);
                final int dataId = c.getColumnIndexOrThrow(ContactsContract.Data._ID);
                // -1 marks "no Photo row found"; in that case no clearing operation is added. Only
                // the first matching row is used.
                int photoId = -1;
                if (c.moveToFirst()) {
                    photoId = c.getInt(dataId);
                }
                c.close();
                if (photoId != -1) {

                    // Clears the PHOTO blob on the found row and marks it super primary, keeping
                    // the row itself.
                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                    new String[]{String.valueOf(rawId)})
                            .withSelection(
                                    ContactsContract.Data._ID + " = ?",
                                    new String[]{String.valueOf(photoId)})
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, null)
                            .build());
                }
            }
        }

        //nickname
        if (originalCont.getNicknames() == null || originalCont.getNicknames().size() == 0) {
            // Nickname rows are built from getNicknames(); each entry's getName() becomes
            // Nickname.NAME.
            if (contactDet.getNicknames() != null && contactDet.getNicknames().size() > 0) {
                // When the snapshot has no nicknames, padding added no nulls, so every entry here
                // is a real row and each non-empty name is inserted.
                for (int i = 0; i < contactDet.getNicknames().size(); i++) {
                    if (!TextUtils.isEmpty(contactDet.getNicknames().get(i).getName())) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contactDet.getNicknames().get(i).getName())
                                .build());
                    }
                }
            }
        } else {
            // When the snapshot has nicknames, the edited list is at least as long after padding,
            // so every original index is visited.
            if (contactDet.getNicknames() != null && contactDet.getNicknames().size() > 0) {
                for (int i = 0; i < contactDet.getNicknames().size(); i++) {
                    // An index at or past the snapshot's size is a new row. Example: 2 original
                    // nicknames and 3 entries gives i = 2, and 3 > 2, so an insert is made if the
                    // name is non-empty.
                    if (i + 1 > originalCont.getNicknames().size()) {
                        if (!TextUtils.isEmpty(contactDet.getNicknames().get(i).getName())) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contactDet.getNicknames().get(i).getName())
                                    .build());
                        }
                    } else {
                        if (contactDet.getNicknames().get(i) != null && originalCont.getNicknames().get(i) != null) {
                            // A null text on either side deletes the original row. Rows are
                            // matched by the original entry's getDataId() used as Data._ID.
                            if (originalCont.getNicknames().get(i).getName() == null || contactDet.getNicknames().get(i).getName() == null) {
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getNicknames().get(i)).getDataId())})
                                        .build());
                            } else if (!originalCont.getNicknames().get(i).getName().equals(contactDet.getNicknames().get(i).getName())) {
                                operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                new String[]{String.valueOf(rawId)})
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getNicknames().get(i)).getDataId())})
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contactDet.getNicknames().get(i).getName())
                                        .build());
                            }
                        } else if (originalCont.getNicknames().get(i) != null && contactDet.getNicknames().get(i) == null) {
                            // A padding null at an original index deletes that original row by
                            // Data._ID alone.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getNicknames().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //phone
        if (originalCont.getPhones() == null || originalCont.getPhones().size() == 0) {
            // With no original phones every edited row is new, and those with an empty number are
            // skipped.
            if (contactDet.getPhones() != null && contactDet.getPhones().size() > 0) {
                for (int i = 0; i < contactDet.getPhones().size(); i++) {
                    if (!TextUtils.isEmpty(contactDet.getPhones().get(i).getNumber())) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactDet.getPhones().get(i).getNumber())
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactDet.getPhones().get(i).getType())
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, contactDet.getPhones().get(i).getLabel())
                                .build());
                    }
                }
            }
        } else {
            if (contactDet.getPhones() != null && contactDet.getPhones().size() > 0) {
                for (int i = 0; i < contactDet.getPhones().size(); i++) {
                    // Indexes past the snapshot's size are new phones, inserted only when their
                    // number is non-empty.
                    if (i + 1 > originalCont.getPhones().size()) {
                        if (!TextUtils.isEmpty(contactDet.getPhones().get(i).getNumber())) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactDet.getPhones().get(i).getNumber())
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactDet.getPhones().get(i).getType())
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, contactDet.getPhones().get(i).getLabel())
                                    .build());
                        }
                    } else {
                        // Both sides present: compare the values. A padding null on the edited
                        // side falls to the delete branch below instead.
                        if (contactDet.getPhones().get(i) != null && originalCont.getPhones().get(i) != null) {

                            // A change is detected when the number differs, when a label differs
                            // in either direction (the two one-sided checks make null against
                            // non-null count as a change), or when the type differs. Example:
                            // label "Work" against null gives an update; null against null gives
                            // none.
                            if (originalCont.getPhones().get(i).getNumber() != null && contactDet.getPhones().get(i).getNumber() != null) {
                                if (!originalCont.getPhones().get(i).getNumber().equals(contactDet.getPhones().get(i).getNumber())
                                        || (originalCont.getPhones().get(i).getLabel() != null && !originalCont.getPhones().get(i).getLabel().equals(contactDet.getPhones().get(i).getLabel()))
                                        || (contactDet.getPhones().get(i).getLabel() != null && !contactDet.getPhones().get(i).getLabel().equals(originalCont.getPhones().get(i).getLabel()))
                                        || originalCont.getPhones().get(i).getType() != contactDet.getPhones().get(i).getType()) {
                                    // The raw contact selection uses the edited entry's own raw
                                    // contact id, while the row is picked by the snapshot entry's
                                    // data id.
                                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                    new String[]{String.valueOf(contactDet.getPhones().get(i).getRawContactId())})
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf(originalCont.getPhones().get(i).getDataId())})
                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactDet.getPhones().get(i).getNumber())
                                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactDet.getPhones().get(i).getType())
                                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, contactDet.getPhones().get(i).getLabel())
                                            .build());
                                }
                            } else if (originalCont.getPhones().get(i).getNumber() != null && contactDet.getPhones().get(i).getNumber() == null) {
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getPhones().get(i)).getDataId())})
                                        .build());
                            }
                        } else if (originalCont.getPhones().get(i) != null && contactDet.getPhones().get(i) == null) {
                            // A trailing padding null deletes the original phone row by its data
                            // id.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getPhones().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //mail
        if (originalCont.getEmails() == null || originalCont.getEmails().size() == 0) {
            // No original emails: each edited address with text is inserted with its type and
            // label.
            if (contactDet.getEmails() != null && contactDet.getEmails().size() > 0) {
                for (int i = 0; i < contactDet.getEmails().size(); i++) {
                    if (!TextUtils.isEmpty(contactDet.getEmails().get(i).getAddress())) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contactDet.getEmails().get(i).getAddress())
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, contactDet.getEmails().get(i).getType())
                                .withValue(ContactsContract.CommonDataKinds.Email.LABEL, contactDet.getEmails().get(i).getLabel())
                                .build());
                    }
                }
            }
        } else {
            if (contactDet.getEmails() != null && contactDet.getEmails().size() > 0) {
                for (int i = 0; i < contactDet.getEmails().size(); i++) {
                    // Indexes past the snapshot's size are new emails and are inserted if the
                    // address is non-empty.
                    if (i + 1 > originalCont.getEmails().size()) {
                        if (!TextUtils.isEmpty(contactDet.getEmails().get(i).getAddress())) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contactDet.getEmails().get(i).getAddress())
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, contactDet.getEmails().get(i).getType())
                                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL, contactDet.getEmails().get(i).getLabel())
                                    .build());
                        }
                    } else {
                        if (contactDet.getEmails().get(i) != null && originalCont.getEmails().get(i) != null) {

                            // Same comparison as for phones: address, label in either direction,
                            // or type. Example: type changes from home to work with equal address
                            // and labels, so an update is made.
                            if (originalCont.getEmails().get(i).getAddress() != null && contactDet.getEmails().get(i).getAddress() != null) {
                                if (!originalCont.getEmails().get(i).getAddress().equals(contactDet.getEmails().get(i).getAddress())
                                        || (originalCont.getEmails().get(i).getLabel() != null && !originalCont.getEmails().get(i).getLabel().equals(contactDet.getEmails().get(i).getLabel()))
                                        || (contactDet.getEmails().get(i).getLabel() != null && !contactDet.getEmails().get(i).getLabel().equals(originalCont.getEmails().get(i).getLabel()))
                                        || originalCont.getEmails().get(i).getType() != contactDet.getEmails().get(i).getType()) {
                                    // The edited entry's raw contact id and the original's data id
                                    // select the row to rewrite.
                                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                    new String[]{String.valueOf(contactDet.getEmails().get(i).getRawContactId())})
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getEmails().get(i)).getDataId())})
                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contactDet.getEmails().get(i).getAddress())
                                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, contactDet.getEmails().get(i).getType())
                                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, contactDet.getEmails().get(i).getLabel())
                                            .build());
                                }
                            } else if (originalCont.getEmails().get(i).getAddress() != null && contactDet.getEmails().get(i).getAddress() == null) {
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getEmails().get(i)).getDataId())})
                                        .build());
                            }
                        } else if (originalCont.getEmails().get(i) != null && contactDet.getEmails().get(i) == null) {
                            // A trailing null from padding deletes the original email.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getEmails().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //IM
        if (originalCont.getIms() == null || originalCont.getIms().size() == 0) {
            // IM rows carry data, protocol and custom protocol; entries with empty data are not
            // inserted.
            if (contactDet.getIms() != null && contactDet.getIms().size() > 0) {
                for (int i = 0; i < contactDet.getIms().size(); i++) {
                    if (!TextUtils.isEmpty(contactDet.getIms().get(i).getData())) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Im.DATA, contactDet.getIms().get(i).getData())
                                .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, contactDet.getIms().get(i).getProtocol())
                                .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, contactDet.getIms().get(i).getCustomProtocol())
                                .build());
                    }
                }
            }
        } else {
            if (contactDet.getIms() != null && contactDet.getIms().size() > 0) {
                for (int i = 0; i < contactDet.getIms().size(); i++) {
                    // New IM indexes past the snapshot are inserted when their data is non-empty.
                    if (i + 1 > originalCont.getIms().size()) {
                        if (!TextUtils.isEmpty(contactDet.getIms().get(i).getData())) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA, contactDet.getIms().get(i).getData())
                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, contactDet.getIms().get(i).getProtocol())
                                    .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, contactDet.getIms().get(i).getCustomProtocol())
                                    .build());
                        }
                    } else {
                        if (contactDet.getIms().get(i) != null && originalCont.getIms().get(i) != null) {

                            // Data and custom protocol are compared like text, with null against
                            // non-null counting as a change; the protocol is compared with !=. An
                            // update is added only if something differs.
                            if (originalCont.getIms().get(i).getData() != null && contactDet.getIms().get(i).getData() != null) {
                                if (!originalCont.getIms().get(i).getData().equals(contactDet.getIms().get(i).getData())
                                        || (originalCont.getIms().get(i).getCustomProtocol() != null && !originalCont.getIms().get(i).getCustomProtocol().equals(contactDet.getIms().get(i).getCustomProtocol()))
                                        || (contactDet.getIms().get(i).getCustomProtocol() != null && !contactDet.getIms().get(i).getCustomProtocol().equals(originalCont.getIms().get(i).getCustomProtocol()))
                                        || originalCont.getIms().get(i).getProtocol() != contactDet.getIms().get(i).getProtocol()) {
                                    // Unlike phones and emails, the IM update selects by the rawId
                                    // parameter rather than by the entry's own raw contact id.
                                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                    new String[]{String.valueOf(rawId)})
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getIms().get(i)).getDataId())})
                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, contactDet.getIms().get(i).getData())
                                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, contactDet.getIms().get(i).getProtocol())
                                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, contactDet.getIms().get(i).getCustomProtocol())
                                            .build());
                                }
                            } else if (originalCont.getIms().get(i).getData() != null && contactDet.getIms().get(i).getData() == null) {
                                // Deletes when data goes from non-null to null, or for a padding
                                // null below.
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getIms().get(i)).getDataId())})
                                        .build());
                            }
                        } else if (originalCont.getIms().get(i) != null && contactDet.getIms().get(i) == null) {
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getIms().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //网址
        if (originalCont.getWebsites() == null || originalCont.getWebsites().size() == 0) {
            // No original websites: every entry with a non-empty URL is inserted with its type and
            // label.
            if (contactDet.getWebsites() != null && contactDet.getWebsites().size() > 0) {
                for (int i = 0; i < contactDet.getWebsites().size(); i++) {
                    if (!TextUtils.isEmpty(contactDet.getWebsites().get(i).getUrl())) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL, contactDet.getWebsites().get(i).getUrl())
                                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, contactDet.getWebsites().get(i).getType())
                                .withValue(ContactsContract.CommonDataKinds.Website.LABEL, contactDet.getWebsites().get(i).getLabel())
                                .build());
                    }
                }
            }
        } else {
            if (contactDet.getWebsites() != null && contactDet.getWebsites().size() > 0) {
                for (int i = 0; i < contactDet.getWebsites().size(); i++) {
                    // Website indexes past the snapshot's size are inserted if their URL is
                    // non-empty.
                    if (i + 1 > originalCont.getWebsites().size()) {
                        if (!TextUtils.isEmpty(contactDet.getWebsites().get(i).getUrl())) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.URL, contactDet.getWebsites().get(i).getUrl())
                                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE, contactDet.getWebsites().get(i).getType())
                                    .withValue(ContactsContract.CommonDataKinds.Website.LABEL, contactDet.getWebsites().get(i).getLabel())
                                    .build());
                        }
                    } else {
                        if (contactDet.getWebsites().get(i) != null && originalCont.getWebsites().get(i) != null) {

                            // URL, label in either direction, and type decide whether an update is
                            // needed, as in the other labelled sections.
                            if (originalCont.getWebsites().get(i).getUrl() != null && contactDet.getWebsites().get(i).getUrl() != null) {
                                if (!originalCont.getWebsites().get(i).getUrl().equals(contactDet.getWebsites().get(i).getUrl())
                                        || (originalCont.getWebsites().get(i).getLabel() != null && !originalCont.getWebsites().get(i).getLabel().equals(contactDet.getWebsites().get(i).getLabel()))
                                        || (contactDet.getWebsites().get(i).getLabel() != null && !contactDet.getWebsites().get(i).getLabel().equals(originalCont.getWebsites().get(i).getLabel()))
                                        || originalCont.getWebsites().get(i).getType() != contactDet.getWebsites().get(i).getType()) {
                                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                    new String[]{String.valueOf(contactDet.getWebsites().get(i).getRawContactId())})
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getWebsites().get(i)).getDataId())})
                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Website.URL, contactDet.getWebsites().get(i).getUrl())
                                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, contactDet.getWebsites().get(i).getType())
                                            .withValue(ContactsContract.CommonDataKinds.Website.LABEL, contactDet.getWebsites().get(i).getLabel())
                                            .build());
                                }
                            } else if (originalCont.getWebsites().get(i).getUrl() != null && contactDet.getWebsites().get(i).getUrl() == null) {
                                // A URL going from non-null to null removes the website row.
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getWebsites().get(i)).getDataId())})
                                        .build());
                            }
                        } else if (originalCont.getWebsites().get(i) != null && contactDet.getWebsites().get(i) == null) {
                            // A trailing padding null deletes the original website.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getWebsites().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //postal address
        if (originalCont.getAddresses() == null || originalCont.getAddresses().size() == 0) {
            if (contactDet.getAddresses() != null && contactDet.getAddresses().size() > 0) {
                for (int i = 0; i < contactDet.getAddresses().size(); i++) {
                    //检测是否为空
                    if (!ContactUtils.isValidAddress(contactDet.getAddresses().get(i))) {
                        continue;
                    }
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactDet.getAddresses().get(i).getPostcode())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactDet.getAddresses().get(i).getCountry())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contactDet.getAddresses().get(i).getRegion())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactDet.getAddresses().get(i).getCity())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, contactDet.getAddresses().get(i).getNeighborhood())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactDet.getAddresses().get(i).getStreet())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, contactDet.getAddresses().get(i).getType())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, contactDet.getAddresses().get(i).getLabel())
                            .build());
                }
            }
        } else {
            if (contactDet.getAddresses() != null && contactDet.getAddresses().size() > 0) {
                for (int i = 0; i < contactDet.getAddresses().size(); i++) {
                    // Addresses past the snapshot's size are inserted only when isValidAddress
                    // accepts them.
                    if (i + 1 > originalCont.getAddresses().size()) {
                        if (ContactUtils.isValidAddress(contactDet.getAddresses().get(i))) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactDet.getAddresses().get(i).getPostcode())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactDet.getAddresses().get(i).getCountry())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contactDet.getAddresses().get(i).getRegion())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactDet.getAddresses().get(i).getCity())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, contactDet.getAddresses().get(i).getNeighborhood())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactDet.getAddresses().get(i).getStreet())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, contactDet.getAddresses().get(i).getType())
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, contactDet.getAddresses().get(i).getLabel())
                                    .build());
                        }
                    } else {
                        if (contactDet.getAddresses().get(i) != null && originalCont.getAddresses().get(i) != null) {

                            // Validity decides the case. Valid to invalid is a delete; invalid to
                            // valid adds nothing, since the original row has no usable data to
                            // update; both invalid adds nothing. Only when both are valid does
                            // sameAddress decide whether an update follows.
                            if (!ContactUtils.isValidAddress(originalCont.getAddresses().get(i)) || !ContactUtils.isValidAddress(contactDet.getAddresses().get(i))) {
                                if (ContactUtils.isValidAddress(originalCont.getAddresses().get(i)) && !ContactUtils.isValidAddress(contactDet.getAddresses().get(i))) {
                                    operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getAddresses().get(i)).getDataId())})
                                            .build());
                                }
                            } else if (!ContactUtils.sameAddress(originalCont.getAddresses().get(i), contactDet.getAddresses().get(i))) {
                                // All seven postal fields plus type and label are rewritten, so
                                // partial edits still send the full address.
                                operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                new String[]{String.valueOf(contactDet.getAddresses().get(i).getRawContactId())})
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getAddresses().get(i)).getDataId())})
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactDet.getAddresses().get(i).getPostcode())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactDet.getAddresses().get(i).getCountry())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contactDet.getAddresses().get(i).getRegion())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactDet.getAddresses().get(i).getCity())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, contactDet.getAddresses().get(i).getNeighborhood())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactDet.getAddresses().get(i).getStreet())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, contactDet.getAddresses().get(i).getType())
                                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, contactDet.getAddresses().get(i).getLabel())
                                        .build());
                            }
                        } else if (originalCont.getAddresses().get(i) != null && contactDet.getAddresses().get(i) == null) {
                            // A trailing padding null deletes the original postal row.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getAddresses().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //event
        if (originalCont.getEvents() == null || originalCont.getEvents().size() == 0) {
            if (contactDet.getEvents() != null && contactDet.getEvents().size() > 0) {
                for (int i = 0; i < contactDet.getEvents().size(); i++) {
                    // Events without a start date are skipped.
                    if (!TextUtils.isEmpty(contactDet.getEvents().get(i).getStartDate())) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contactDet.getEvents().get(i).getStartDate())
                                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, contactDet.getEvents().get(i).getType());
                        // The label is written only for TYPE_CUSTOM, so standard event types are
                        // stored without one.
                        if (contactDet.getEvents().get(i).getType() == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                            builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, contactDet.getEvents().get(i).getLabel());
                        }
                        operationList.add(builder.build());
                    }
                }
            }
        } else {
            if (contactDet.getEvents() != null && contactDet.getEvents().size() > 0) {
                for (int i = 0; i < contactDet.getEvents().size(); i++) {
                    // New events past the snapshot's size follow the same rules: a start date is
                    // required, and a label is written only for the custom type.
                    if (i + 1 > originalCont.getEvents().size()) {
                        if (!TextUtils.isEmpty(contactDet.getEvents().get(i).getStartDate())) {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contactDet.getEvents().get(i).getStartDate())
                                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, contactDet.getEvents().get(i).getType());
                            if (contactDet.getEvents().get(i).getType() == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                                builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, contactDet.getEvents().get(i).getLabel());
                            }
                            operationList.add(builder.build());
                        }
                    } else {
                        if (contactDet.getEvents().get(i) != null && originalCont.getEvents().get(i) != null) {

                            // Start date, label in either direction, or type decide whether to
                            // update; an update writes the label only for TYPE_CUSTOM.
                            if (originalCont.getEvents().get(i).getStartDate() != null && contactDet.getEvents().get(i).getStartDate() != null) {
                                if (!originalCont.getEvents().get(i).getStartDate().equals(contactDet.getEvents().get(i).getStartDate())
                                        || (originalCont.getEvents().get(i).getLabel() != null && !originalCont.getEvents().get(i).getLabel().equals(contactDet.getEvents().get(i).getLabel()))
                                        || (contactDet.getEvents().get(i).getLabel() != null && !contactDet.getEvents().get(i).getLabel().equals(originalCont.getEvents().get(i).getLabel()))
                                        || originalCont.getEvents().get(i).getType() != contactDet.getEvents().get(i).getType()) {
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                    new String[]{String.valueOf(contactDet.getEvents().get(i).getRawContactId())})
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getEvents().get(i)).getDataId())})
                                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, contactDet.getEvents().get(i).getStartDate())
                                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, contactDet.getEvents().get(i).getType());
                                    if (contactDet.getEvents().get(i).getType() == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                                        builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, contactDet.getEvents().get(i).getLabel());
                                    }
                                    operationList.add(builder.build());
                                }
                            } else if (originalCont.getEvents().get(i).getStartDate() != null && contactDet.getEvents().get(i).getStartDate() == null) {
                                operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getEvents().get(i)).getDataId())})
                                        .build());
                            }
                        } else if (originalCont.getEvents().get(i) != null && contactDet.getEvents().get(i) == null) {
                            // A trailing padding null deletes the original event.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getEvents().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //organization
        if (originalCont.getOrganizations() == null || originalCont.getOrganizations().size() == 0) {
            if (contactDet.getOrganizations() != null && contactDet.getOrganizations().size() > 0) {
                for (int i = 0; i < contactDet.getOrganizations().size(); i++) {
                    // Organizations are filtered by isValidOrganization, as addresses are by
                    // isValidAddress.
                    if (!ContactUtils.isValidOrganization(contactDet.getOrganizations().get(i))) {
                        continue;
                    }

                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contactDet.getOrganizations().get(i).getCompany())
                            .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contactDet.getOrganizations().get(i).getDepartment())
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, contactDet.getOrganizations().get(i).getType())
                            .withValue(ContactsContract.CommonDataKinds.Organization.LABEL, contactDet.getOrganizations().get(i).getLabel())
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contactDet.getOrganizations().get(i).getJobTitle())
                            .build());
                }
            }
        } else {
            if (contactDet.getOrganizations() != null && contactDet.getOrganizations().size() > 0) {
                for (int i = 0; i < contactDet.getOrganizations().size(); i++) {
                    // Organizations past the snapshot's size are inserted only when valid.
                    if (i + 1 > originalCont.getOrganizations().size()) {
                        if (ContactUtils.isValidOrganization(contactDet.getOrganizations().get(i))) {
                            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contactDet.getOrganizations().get(i).getCompany())
                                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contactDet.getOrganizations().get(i).getDepartment())
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, contactDet.getOrganizations().get(i).getType())
                                    .withValue(ContactsContract.CommonDataKinds.Organization.LABEL, contactDet.getOrganizations().get(i).getLabel())
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contactDet.getOrganizations().get(i).getJobTitle())
                                    .build());
                        }
                    } else {
                        if (contactDet.getOrganizations().get(i) != null && originalCont.getOrganizations().get(i) != null) {

                            // Same validity cases as addresses: valid to invalid deletes, both
                            // valid but not sameValue updates, and every other combination adds
                            // nothing.
                            if (!ContactUtils.isValidOrganization(originalCont.getOrganizations().get(i)) || !ContactUtils.isValidOrganization(contactDet.getOrganizations().get(i))) {
                                if (ContactUtils.isValidOrganization(originalCont.getOrganizations().get(i)) && !ContactUtils.isValidOrganization(contactDet.getOrganizations().get(i))) {
                                    operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(ContactsContract.Data._ID + " = ?",
                                                    new String[]{String.valueOf((originalCont.getOrganizations().get(i)).getDataId())})
                                            .build());
                                }
                            } else if (!ContactUtils.sameValue(originalCont.getOrganizations().get(i), contactDet.getOrganizations().get(i))) {
                                // Company, department, type, label and title are all rewritten on
                                // the original row's data id.
                                operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                                                new String[]{String.valueOf(contactDet.getOrganizations().get(i).getRawContactId())})
                                        .withSelection(ContactsContract.Data._ID + " = ?",
                                                new String[]{String.valueOf((originalCont.getOrganizations().get(i)).getDataId())})
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contactDet.getOrganizations().get(i).getCompany())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contactDet.getOrganizations().get(i).getDepartment())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, contactDet.getOrganizations().get(i).getType())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.LABEL, contactDet.getOrganizations().get(i).getLabel())
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contactDet.getOrganizations().get(i).getJobTitle())
                                        .build());
                            }
                        } else if (originalCont.getOrganizations().get(i) != null && contactDet.getOrganizations().get(i) == null) {
                            // A trailing padding null deletes the original organization row.
                            operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + " = ?",
                                            new String[]{String.valueOf((originalCont.getOrganizations().get(i)).getDataId())})
                                    .build());
                        }
                    }
                }
            }
        }

        //note
        String originalRecipient = originalCont != null && originalCont.getNotes() != null && !originalCont.getNotes().isEmpty() ?
                originalCont.getNotes().get(0).getText() : "";
        // Only the first note of each side is compared, and a missing list or entry counts as "".
        // Example: no original note and edited "call back" gives an insert; original "call back"
        // and edited "" gives a delete by the original note's data id; two different texts give an
        // update.
        String editedRecipient = contactDet != null && contactDet.getNotes() != null && !contactDet.getNotes().isEmpty() ?
                contactDet.getNotes().get(0).getText() : "";
        if (!ContactUtils.sameText(originalRecipient, editedRecipient)) {
            if (TextUtils.isEmpty(originalRecipient)) {
                if (!TextUtils.isEmpty(editedRecipient)) {
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, editedRecipient)
                            .build());
                }
            } else {
                if (TextUtils.isEmpty(editedRecipient)) {
                    operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data._ID + " = ?",
                                    new String[]{String.valueOf(originalCont.getNotes().get(0).getDataId())})
                            .build());
                } else {
                    operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withSelection(ContactsContract.Data._ID + " = ?",
                                    new String[]{String.valueOf(originalCont.getNotes().get(0).getDataId())})
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, editedRecipient)
                            .build());
                }
            }
        }

        //groupList
        Map<String, String> originalMap = new HashMap<String, String>();
        // Original memberships are keyed by the group id as a string; the titles are stored but
        // never compared.
        if (originalCont.getGroups() != null && originalCont.getGroups().size() > 0) {
            for (int i = 0; i < originalCont.getGroups().size(); i++) {
                originalMap.put(String.valueOf(originalCont.getGroups().get(i).getGroupId()), originalCont.getGroups().get(i).getTitle());
            }
        }
        // Collects the edited group ids so the second pass can find memberships that were dropped.
        Map<String, String> changedMap = new HashMap<String, String>();
        // The early return for an empty getGroups() guarantees this block runs, so removed
        // groups are always checked.
        if (contactDet.getGroups() != null && contactDet.getGroups().size() > 0) {
            for (int i = 0; i < contactDet.getGroups().size(); i++) {
                changedMap.put(String.valueOf(contactDet.getGroups().get(i).getGroupId()), contactDet.getGroups().get(i).getTitle());
                // A group id missing from the original map gets a new GroupMembership row for this
                // raw contact.
                if (!originalMap.containsKey(String.valueOf(contactDet.getGroups().get(i).getGroupId()))) {//added
                    operationList.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(rawId))
                            .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, String.valueOf(contactDet.getGroups().get(i).getGroupId()))
                            .build());
                }
            }

            // Original ids missing from the edited set are deleted by mimetype, raw contact and
            // group row id, because the snapshot's group entries carry no data id here. Example:
            // original {3, 5} and edited {5, 7} gives an insert for 7 and a delete for 3.
            for (Map.Entry<String, String> entry : originalMap.entrySet()) {//deleted
                if (!changedMap.containsKey(entry.getKey())) {
                    operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.MIMETYPE + " = ? AND " +
                                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?",
                                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                                            String.valueOf(rawId),
                                            String.valueOf(entry.getKey())
                                    })
                            .build());
                }
            }
        }

        //sound selection
        String soundRow = null;
        // The stored ringtone is taken from the first getPhotos() entry. A missing list counts as
        // no ringtone.
        if (originalCont.getPhotos() != null && !originalCont.getPhotos().isEmpty()) {
            // The snapshot's ringtone is read from the first photo entry, the same place
            // onLoadFinished took it from.
            PhotoEntry originalRow = originalCont.getPhotos().get(0);
            soundRow = originalRow.getRingtoneUri();
        }
        // ringtoneUri holds the ringtone loaded with the contact or the one chosen in the sound
        // row; null means no ringtone.
        String soundUri = ringtoneUri != null ? ringtoneUri.toString() : null;
        // Only a change is written. A null soundUri writes null into CUSTOM_RINGTONE.
        if (!ContactUtils.sameText(soundRow, soundUri)) {
            // No selection is added, so the update applies to whatever the contactDet.getUri()
            // URI addresses.
            operationList.add(ContentProviderOperation.newUpdate(Uri.parse(contactDet.getUri()))
                    .withValue(ContactsContract.Contacts.CUSTOM_RINGTONE, soundUri)
                    .build());
        }

        // The list reaching this point may be empty when nothing changed, and it is still applied
        // as one batch.
        return operationList;
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
    }


    /**
     * Static, so the running task holds no reference to the fragment; it keeps only a weak
     * reference to the context it was given.
     */
    static final class SaveContactTask extends AsyncTask<ArrayList<ContentProviderOperation>, String, Void> {
        private WeakReference<Context> contextRef;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        private boolean failed = false;

        SaveContactTask(Context context) {
            // A weak reference lets the activity be collected while the batch runs; onPostExecute
            // then finds null and does nothing.
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected final Void doInBackground(ArrayList<ContentProviderOperation>... params) {
            // Runs on the executor thread given at execute time, off the main thread.
            return applyOperations(params);
        }

        private Void applyOperations(ArrayList<ContentProviderOperation>... params) {
            // Only the first argument is used; the save click passes exactly one list.
            ArrayList<ContentProviderOperation> operationList = params[0];
            // Any failure, including a context that has already been collected, is printed,
            // reported and recorded. onPostExecute still runs.
            try {
                Context context = this.contextRef.get();
                // All operations go to the contacts provider in one applyBatch call; a null
                // context raises an exception that the catch below records as a failure.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace();
                ContactUtils.reportError();
                failed = true;
            }

            return null;
        }

        /**
         * Runs whether or not the batch succeeded. When the context still exists and the batch
         * failed, the screen stays open; otherwise listeners are notified and the activity is
         * closed.
         */
        @Override
        protected final void onPostExecute(Void v) {
            // The context was an Activity when the task was created, which is what makes the cast
            // below hold.
            Context context = contextRef.get();
            if (context != null) {
                // After a failure the editor stays open with its current values, so the user can
                // retry.
                if (failed) {
                    return;
                }
                // Listeners are told that contacts changed before the activity is closed.
                ContactUtils.refreshContacts(context);
                ((Activity) context).finish();
            }
        }
    }
}
