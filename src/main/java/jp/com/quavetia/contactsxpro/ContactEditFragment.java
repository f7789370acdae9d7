/*
 * Builds the form for creating a new contact or editing one passed in as a ContactBook, fills the
 * inherited views and entry lists from the fragment arguments, and wires every "add" button to
 * append a row. The save handler copies the fields and entry lists back into the shared `contact`,
 * remembers the chosen account, and calls saveContact. saveContact turns the contact into one
 * ContentProviderOperation batch whose first operation inserts a raw contact and whose other
 * operations point back to it. SaveContactTask applies that batch off the UI thread, then writes
 * the photo, ringtone and star, and showSaveResult opens the detail screen and finishes the host
 * activity.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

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
import jp.com.quavetia.contactsxpro.model.PhotoEntry;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The unchecked suppression covers the cast of the first AsyncTask argument back to
 * ArrayList<ContentProviderOperation> inside SaveContactTask. Edit mode is chosen by whether the
 * arguments carry a ContactBook under "KEY_DETAIL_BEAN".
 */
@SuppressWarnings("unchecked")
public final class ContactEditFragment extends AddContactFragment {
	/**
	 * True only when the arguments held a ContactBook. Later code in onCreateView reads it to skip
	 * the default phone, email and event rows, because the editing branch has already added rows
	 * for those sections.
	 */
	private boolean isEditing = false;
	/**
	 * Kept as a field, not a local, so the account-name TextWatcher can reach the group rows and
	 * clear them when the account changes.
	 */
	private LinearLayout groupLayout = null;
	/**
	 * Static, so one value is shared by every instance of this fragment. It holds the non-empty
	 * account name as it was just before the latest text change.
	 */
	private static String lastTypedText;

	/**
	 * Declaring an options menu lets the host activity ask this fragment for menu items.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// super.onCreateView runs first because everything below reads rootView and the inherited
		// views, such as starButton, the add buttons and the entry lists, through that superclass.
		super.onCreateView(inflater, container, savedInstanceState);

		// The keys match those written by the three newInstance factories. A key that a factory
		// did not set reads back as null, so at most one of these paths is active.
		String number = getArguments().getString("PHONE_NUMBER");
		String mail = getArguments().getString("EMAIL_ADDRESS");
		String name = getArguments().getString("EMAIL_NAME");
		ContactBook detail = (ContactBook) getArguments().getSerializable("KEY_DETAIL_BEAN");

		if (detail != null) {
			isEditing = true;
			contact = detail;
			LayoutInflater inflaterForListener = LayoutInflater.from(getActivity());

			// Theme "0" and any unknown value use the blue star background, and "1" uses pink.
			// Theme "2" tints the star instead: the application's starColor when starred, dark
			// gray when not.
			if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
				starButton.setBackgroundResource(R.drawable.starred_button_blue);
				boolean starred = ContactUtils.isStarred(contact);
				if (starred) {
					starButton.setSelected(true);
				}
			} else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
				starButton.setBackgroundResource(R.drawable.starred_button_pink);
				boolean starred = ContactUtils.isStarred(contact);
				if (starred) {
					starButton.setSelected(true);
				}
			} else if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
				boolean starred = ContactUtils.isStarred(contact);
				if (starred) {
					starButton.setSelected(true);
					starButton.setColorFilter(ContactsApplication.getInstance().starColor, PorterDuff.Mode.SRC_IN);
				} else {
					starButton.setColorFilter(getResources().getColor(R.color.darkGray), PorterDuff.Mode.SRC_IN);
				}
			} else {
				starButton.setBackgroundResource(R.drawable.starred_button_blue);
				boolean starred = ContactUtils.isStarred(contact);
				if (starred) {
					starButton.setSelected(true);
				}
			}

			// ///Name/////////////////////
			if (!TextUtils.isEmpty(contact.familyName)) {
				// Empty names are skipped, so the field keeps whatever the layout gave it rather
				// than being set to "".
				familyNameField.setText(contact.familyName);
			}

			if (!TextUtils.isEmpty(contact.givenName)) {
				givenNameField.setText(contact.givenName);
			}

			// Japanese locales get the furigana fields and other locales get the middle name. The
			// save handler makes the same split, so only one of these field sets reaches the
			// contact.
			if (ContactsApplication.getInstance() != null
					&& ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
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

			// ///Phone/////////////////////
			final LinearLayout phoneLayout = (LinearLayout) rootView.findViewById(R.id.phone_layout);
			// The first row is always added, either from the first stored phone or from a blank
			// CallStats, so the section never opens empty. With three phones, index 0 is added
			// here and the loop below adds indexes 1 and 2.
			CallStats phoneRow;
			if (contact != null && contact.phones != null && contact.phones.size() > 0) {
				phoneRow = contact.phones.get(0);
				addPhoneView.setVisibility(View.VISIBLE); // "Add Phone" Button
			} else {
				phoneRow = new CallStats();
			}
			addPhoneRow(inflaterForListener, phoneLayout, addPhoneView, phoneEntries, phoneRow);

			if (contact.phones != null && contact.phones.size() > 1) {
				for (int i = 1; i < contact.phones.size(); i++) {
					addPhoneRow(inflaterForListener, phoneLayout, addPhoneView, phoneEntries, contact.phones.get(i));
				}
				addPhoneView.setVisibility(View.VISIBLE); // "Add Phone" Button
			}

			final LayoutInflater inflaterForPhone = inflaterForListener;
			// Clicking adds one blank row and hides the button. This listener is replaced further
			// down by one doing the same thing, because a view keeps only its latest click
			// listener.
			addPhoneView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addPhoneRow(inflaterForPhone, phoneLayout, addPhoneView, phoneEntries, new CallStats());
					addPhoneView.setVisibility(View.GONE); // "Add Phone" Button
				}
			});

			// ///Email/////////////////////
			final LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.email_layout);
			EmailEntry mailRow;
			if (contact != null && contact.emails != null && contact.emails.size() > 0) {
				mailRow = contact.emails.get(0);
				addEmailView.setVisibility(View.VISIBLE); // "Add Email" Button
			} else {
				mailRow = new EmailEntry();
			}
			addEmailRow(inflaterForListener, emailLayout, addEmailView, emailEntries, mailRow);

			if (contact.emails != null && contact.emails.size() > 1) {
				for (int i = 1; i < contact.emails.size(); i++) {
					addEmailRow(inflaterForListener, emailLayout, addEmailView, emailEntries, contact.emails.get(i));
				}
				addEmailView.setVisibility(View.VISIBLE); // "Add Email" Button
			}

			final LayoutInflater inflaterForEmail = inflaterForListener;
			addEmailView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addEmailRow(inflaterForEmail, emailLayout, addEmailView, emailEntries, new EmailEntry());
					addEmailView.setVisibility(View.GONE); // "Add Email" Button
				}
			});

			// ///Event/////////////////////
			final LinearLayout eventLayout = (LinearLayout) rootView.findViewById(R.id.event_layout);
			// Events are held as Email objects in this model. The section follows the same
			// first-row-plus-rest pattern as phones.
			Email eventRow;
			if (contact != null && contact.events != null && contact.events.size() > 0) {
				eventRow = contact.events.get(0);
				addEventView.setVisibility(View.VISIBLE); // "Add Event" Button
			} else {
				eventRow = new Email();
			}
			addEventRow(inflaterForListener, eventLayout, addEventView, eventEntries, eventRow);

			if (contact.events != null && contact.events.size() > 1) {
				for (int i = 1; i < contact.events.size(); i++) {
					addEventRow(inflaterForListener, eventLayout, addEventView, eventEntries, contact.events.get(i));
				}
				addEventView.setVisibility(View.VISIBLE); // "Add Event" Button
			}

			final LayoutInflater inflaterForEvent = inflaterForListener;
			addEventView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addEventRow(inflaterForEvent, eventLayout, addEventView, eventEntries, new Email());
					addEventView.setVisibility(View.GONE);
				}
			});

			// ///Organization/////////////////////
			final LinearLayout organiLayout = (LinearLayout) rootView.findViewById(R.id.organi_layout);
			// Unlike phones, organizations get no default row. The section is only made visible
			// when at least one organization exists.
			if (contact.organizations != null && contact.organizations.size() > 0) {
				for (int i = 0; i < contact.organizations.size(); i++) {
					addOrganiRow(inflaterForListener, organiLayout, addOrganiView, orgEntries,
							contact.organizations.get(i));
				}
				organiLayout.setVisibility(View.VISIBLE);
				addOrganiView.setVisibility(View.VISIBLE);
			}

			final LayoutInflater inflaterForOrg = inflaterForListener;
			addOrganiView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					organiLayout.setVisibility(View.VISIBLE);
					addOrganiRow(inflaterForOrg, organiLayout, addOrganiView, orgEntries, new BaseContact());
					addOrganiView.setVisibility(View.GONE);
				}
			});

			// ///Address/////////////////////
			final LinearLayout addressLayout = (LinearLayout) rootView.findViewById(R.id.address_layout);
			if (contact.addresses != null && contact.addresses.size() > 0) {
				for (int i = 0; i < contact.addresses.size(); i++) {
					addAddressRow(inflaterForListener, addressLayout, addAddressView, addressEntries,
							contact.addresses.get(i));
				}
				addressLayout.setVisibility(View.VISIBLE);
				addAddressView.setVisibility(View.VISIBLE);
			}

			final LayoutInflater inflaterForAddress = inflaterForListener;
			addAddressView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					addressLayout.setVisibility(View.VISIBLE);
					addAddressView.setVisibility(View.GONE);
					addAddressRow(inflaterForAddress, addressLayout, addAddressView, addressEntries,
							new AddressEntry());
				}
			});

			// ///Website/////////////////////
			final LinearLayout websiteLayout = (LinearLayout) rootView.findViewById(R.id.website_layout);
			if (contact.websites != null && contact.websites.size() > 0) {
				for (int i = 0; i < contact.websites.size(); i++) {
					addWebsiteRow(inflaterForListener, websiteLayout, addWebsiteView, websiteEntries,
							contact.websites.get(i));
				}
				websiteLayout.setVisibility(View.VISIBLE);
				addWebsiteView.setVisibility(View.VISIBLE);
			}

			final LayoutInflater inflaterForWebsite = inflaterForListener;
			addWebsiteView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					websiteLayout.setVisibility(View.VISIBLE);
					addWebsiteView.setVisibility(View.GONE);
					addWebsiteRow(inflaterForWebsite, websiteLayout, addWebsiteView, websiteEntries,
							new AddressInfo());
				}
			});

			// ///Memo(Photo)/////////////////////
			final LinearLayout memoLayout = (LinearLayout) rootView.findViewById(R.id.memo_layout);
			if (contact.photos != null && contact.photos.size() > 0) {
				for (int i = 0; i < contact.photos.size(); i++) {
					// addMemoRow takes no list element; it is called once per photo entry, each
					// time with the whole contact. Afterwards the add button stays hidden.
					addMemoRow(inflaterForListener, memoLayout, addMemoView, contact);
				}
				memoLayout.setVisibility(View.VISIBLE);
				addMemoView.setVisibility(View.GONE);
			}

			final LayoutInflater inflaterForMemo = inflaterForListener;
			addMemoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					memoLayout.setVisibility(View.VISIBLE);
					addMemoView.setVisibility(View.GONE);
					addMemoRow(inflaterForMemo, memoLayout, addMemoView, contact);
				}
			});

			// ///Nickname/////////////////////
			final LinearLayout nicknameLayout = (LinearLayout) rootView.findViewById(R.id.nickname_layout);
			if (contact.nicknames != null && contact.nicknames.size() > 0) {
				for (int i = 0; i < contact.nicknames.size(); i++) {
					addNicknameRow(inflaterForListener, nicknameLayout, addNicknameView, nicknameEntries,
							contact.nicknames.get(i));
				}
				nicknameLayout.setVisibility(View.VISIBLE);
				addNicknameView.setVisibility(View.VISIBLE);
			}

			final LayoutInflater inflaterForNick = inflaterForListener;
			addNicknameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					nicknameLayout.setVisibility(View.VISIBLE);
					addNicknameView.setVisibility(View.GONE);
					addNicknameRow(inflaterForNick, nicknameLayout, addNicknameView, nicknameEntries, new Note());
				}
			});

			// ///IM/////////////////////
			final LinearLayout imLayout = (LinearLayout) rootView.findViewById(R.id.im_layout);
			if (contact.ims != null && contact.ims.size() > 0) {
				for (int i = 0; i < contact.ims.size(); i++) {
					addImRow(inflaterForListener, imLayout, addImView, imEntries, contact.ims.get(i));
				}
				imLayout.setVisibility(View.VISIBLE);
				addImView.setVisibility(View.VISIBLE);
			}

			final LayoutInflater inflaterForIm = inflaterForListener;
			addImView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					imLayout.setVisibility(View.VISIBLE);
					addImView.setVisibility(View.GONE);
					addImRow(inflaterForIm, imLayout, addImView, imEntries, new ImEntry());
				}
			});

			// Focuses the name field as soon as the edit form is filled. onViewCreated does this
			// again for both modes.
			requestNameFocus();
		} else {
			isEditing = false;
		}

		// Set default photo
		photoView.setImageResource(R.drawable.profile_man5);
		photoView.setBackgroundColor(defaultColor);
		setupPhotoClick(photoView);

		// Select the recently used account, or else the first Google account
		if (accounts != null) {
			ContactRow recentlyRow = new ContactRow();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			recentlyRow.accountType = prefs.getString("recentlyAccountType", null);
			recentlyRow.accountName = prefs.getString("recentlyAccountName", null);

			// If either remembered value is missing, the first account whose type is exactly
			// "com.google" is chosen. When no such account exists, the account views and the
			// accountType and accountName fields are left unchanged.
			if (TextUtils.isEmpty(recentlyRow.accountType) || TextUtils.isEmpty(recentlyRow.accountName)) {
				for (int i = 0; i < accounts.size(); i++) {
					if (("com.google").equals(accounts.get(i).accountType)) {
						accountTitleView.setText(accounts.get(i).accountType);
						accountNameView.setText(accounts.get(i).accountName);

						accountType = accounts.get(i).accountType;
						accountName = accounts.get(i).accountName;

						// For PackageManager.getDrawable, `note` is the package name and `type` is
						// the drawable resource id. The resulting icon is also kept as
						// defaultPhotoDrawable.
						if (accounts.get(i).note != null) {
							PackageManager pm = getActivity().getPackageManager();
							accountImageView.setImageDrawable(pm.getDrawable(accounts.get(i).note, accounts.get(i).type,
									null));
							defaultPhotoDrawable = accountImageView.getDrawable();
						} else {
							accountImageView.setImageDrawable(null);
						}
						break;
					}
				}
			} else {
				// Both the type and the name must match. If the remembered account was removed
				// from the device, no account is selected by this loop.
				for (int i = 0; i < accounts.size(); i++) {
					if (recentlyRow.accountType.equals(accounts.get(i).accountType)
							&& recentlyRow.accountName.equals(accounts.get(i).accountName)) {
						accountTitleView.setText(accounts.get(i).accountType);
						accountNameView.setText(accounts.get(i).accountName);

						accountType = accounts.get(i).accountType;
						accountName = accounts.get(i).accountName;

						if (accounts.get(i).note != null) {
							PackageManager pm = getActivity().getPackageManager();
							accountImageView.setImageDrawable(pm.getDrawable(accounts.get(i).note, accounts.get(i).type,
									null));
							defaultPhotoDrawable = accountImageView.getDrawable();
						} else {
							accountImageView.setImageDrawable(null);
						}
						break;
					}
				}

			}
		}

		// Show account dialog when click on accountLayout
		accountLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog lists the same accounts list used above. AccountPickListener receives
				// this fragment and that list to apply the pick.
				final List<ContactRow> ACCOUNTS = accounts;
				AccountAdapter accountAdapter = new AccountAdapter(getActivity(), ACCOUNTS);
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.addGroupDialogTitle))
						.setAdapter(accountAdapter,
								new AccountPickListener(ContactEditFragment.this, ACCOUNTS))
						.show();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// elapsedRealtime is monotonic, so wall-clock changes do not affect the guard.
				// Clicks within 1000 ms of the last accepted one are dropped. For example, taps at
				// 5000 and 5600 ms save once. lastClickTime moves only on an accepted click.
				long currentTime = SystemClock.elapsedRealtime();
				if (currentTime - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();

				// Each name stays null only when the view returns null text; an empty field yields
				// "". Either value overwrites the one already on the contact.
				String familyName = null;
				String givenName = null;
				String middleName = null;

				String furiganaSei = null;
				String furiganaNa = null;

				if (familyNameField.getText() != null) {
					familyName = familyNameField.getText().toString();
				}
				contact.familyName = familyName;

				if (givenNameField.getText() != null) {
					givenName = givenNameField.getText().toString();
				}
				contact.givenName = givenName;

				// The no-argument locale check decides which optional names are copied. The null
				// checks on the views allow layouts that do not contain those fields.
				if (ContactUtils.isJapaneseLocale()) {
					if (furiganaFamilyField != null) {
						if (furiganaFamilyField.getText() != null) {
							furiganaSei = furiganaFamilyField.getText().toString();
						}
						contact.phoneticFamilyName = furiganaSei;
					}

					if (furiganaGivenField != null) {
						if (furiganaGivenField.getText() != null) {
							furiganaNa = furiganaGivenField.getText().toString();
						}
						contact.phoneticGivenName = furiganaNa;
					}
				} else {
					if (middleNameField != null) {
						if (middleNameField.getText() != null) {
							middleName = middleNameField.getText().toString();
						}
						contact.middleName = middleName;
					}
				}

				// These are plain reference assignments, so the contact's lists become the same
				// list objects that the row views were built against.
				contact.phones = phoneEntries;
				contact.emails = emailEntries;
				contact.events = eventEntries;
				contact.organizations = orgEntries;

				contact.addresses = addressEntries;
				contact.websites = websiteEntries;
				contact.nicknames = nicknameEntries;
				contact.ims = imEntries;

				String finalAccountType = null;
				String finalAccountName = null;

				// An empty account field becomes null rather than "". ContactUtils.isValidContact sees these nulls
				// first, and if it allows the save, the raw contact is inserted with a null
				// account type and name.
				if (TextUtils.isEmpty(accountTitleView.getText())) {
					finalAccountType = null;
				} else {
					finalAccountType = accountTitleView.getText().toString();
				}

				if (TextUtils.isEmpty(accountNameView.getText())) {
					finalAccountName = null;
				} else {
					finalAccountName = accountNameView.getText().toString();
				}
				contact.photoBytes = photoBytes;

				// The first photo entry is reused when one exists, so a photo picked earlier keeps
				// its URI next to the star and ringtone set here.
				PhotoEntry photoRow = photoEntries.isEmpty() ? new PhotoEntry() : photoEntries.get(0);

				if (starButton.isSelected()) {
					// The star is only ever set to "1" here; an unselected star leaves the entry's
					// starred value as it was.
					photoRow.starred = "1";
				}
				if (ringtoneUri != null) {
					// The ringtone URI is converted inside a try so that a failure is only logged
					// and the save goes on.
					try {
						photoRow.ringtoneUri = ringtoneUri.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// applyContactBatch reads photoUri and the ringtone only from the first entry of
				// this list, so the picked photo's entry carries the star and ringtone too.
				if (photoEntries.isEmpty()) photoEntries.add(photoRow);
				contact.photos = photoEntries;

				// Remember the chosen account for the next time
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("recentlyAccountType", finalAccountType);
				editor.putString("recentlyAccountName", finalAccountName);
				editor.commit();

				// getActivity() is passed on as the Context. Because showSaveResult later casts it
				// to Activity, it must be an Activity.
				saveContact(getActivity(), finalAccountType, finalAccountName);
			}
		});

		if (name != null) {
			// The name that comes with an email address is put into the family-name field only.
			familyNameField.setText(name);
		}

		final LinearLayout phoneLayout = (LinearLayout) rootView.findViewById(R.id.phone_layout);
		// A number from the arguments is given the mobile type. With no number, the default row is
		// a blank CallStats.
		CallStats phoneRow = new CallStats();
		if (number != null) {
			phoneRow.number = number;
			phoneRow.type = Phone.TYPE_MOBILE;
		}
		// In edit mode the phone rows already exist, so a second default row would duplicate the
		// section.
		if (!isEditing) {
			// Add default row
			addPhoneRow(inflater, phoneLayout, addPhoneView, phoneEntries, phoneRow);
		}

		final LayoutInflater inflaterForPhone = inflater;
		// Replaces the phone listener set in the editing branch; both add a blank row and hide the
		// button.
		addPhoneView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhoneRow(inflaterForPhone, phoneLayout, addPhoneView, phoneEntries, new CallStats());
				addPhoneView.setVisibility(View.GONE); // "Add Phone" Button
			}
		});

		// An address from the arguments gets the mobile email type; otherwise the default row is
		// blank.
		EmailEntry mailRow = new EmailEntry();
		if (mail != null) {
			mailRow.address = mail;
			mailRow.type = CommonDataKinds.Email.TYPE_MOBILE;
		}

		final LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.email_layout);
		if (!isEditing) {
			// Add default row
			addEmailRow(inflater, emailLayout, addEmailView, emailEntries, mailRow);
		}

		final LayoutInflater inflaterForEmail = inflater;
		addEmailView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmailRow(inflaterForEmail, emailLayout, addEmailView, emailEntries, new EmailEntry());
				addEmailView.setVisibility(View.GONE); // "Add Email" Button
			}
		});

		final LinearLayout eventLayout = (LinearLayout) rootView.findViewById(R.id.event_layout);
		if (!isEditing) {
			// Add default row
			addEventRow(inflater, eventLayout, addEventView, eventEntries, new Email());
		}

		final LayoutInflater inflaterForEvent = inflater;
		addEventView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addEventRow(inflaterForEvent, eventLayout, addEventView, eventEntries, new Email());
				addEventView.setVisibility(View.GONE); // "Add Event" Button
			}
		});

		TextView soundTitle = (TextView) rootView.findViewById(R.id.soundTitle);
		soundTitle.setText(getString(R.string.soundTitle) + ":");
		// Binds the ringtone row against the current contact. The save handler reads the chosen
		// value later through ringtoneUri.
		bindSoundRow(rootView, contact);

		final LinearLayout organiLayout = (LinearLayout) rootView.findViewById(R.id.organi_layout);

		final LayoutInflater inflaterForOrg = inflater;
		addOrganiView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				organiLayout.setVisibility(View.VISIBLE);
				addOrganiRow(inflaterForOrg, organiLayout, addOrganiView, orgEntries, new BaseContact());
				addOrganiView.setVisibility(View.GONE);
			}
		});

		// Group rows are never filled from the edited contact in this method; they only appear
		// through the add-group button below.
		groupLayout = (LinearLayout) rootView.findViewById(R.id.group_layout);

		final LayoutInflater inflaterForGroup = inflater;
		addGroupView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				groupLayout.setVisibility(View.VISIBLE);
				addGroupView.setVisibility(View.GONE);
				// The same contact object is handed over, so group choices land in contact.groups.
				// saveContact later reads that list to write membership rows.
				addGroupRow(inflaterForGroup, groupLayout, addGroupView, contact, true);
			}
		});

		final LinearLayout addressLayout = (LinearLayout) rootView.findViewById(R.id.address_layout);

		final LayoutInflater inflaterForAddress = inflater;
		addAddressView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addressLayout.setVisibility(View.VISIBLE);
				addAddressView.setVisibility(View.GONE);
				addAddressRow(inflaterForAddress, addressLayout, addAddressView, addressEntries, new AddressEntry());
			}
		});

		final LinearLayout websiteLayout = (LinearLayout) rootView.findViewById(R.id.website_layout);

		final LayoutInflater inflaterForWebsite = inflater;
		addWebsiteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				websiteLayout.setVisibility(View.VISIBLE);
				addWebsiteView.setVisibility(View.GONE);
				addWebsiteRow(inflaterForWebsite, websiteLayout, addWebsiteView, websiteEntries, new AddressInfo());
			}
		});

		final LinearLayout imLayout = (LinearLayout) rootView.findViewById(R.id.im_layout);
		final LayoutInflater inflaterForIm = inflater;
		addImView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				imLayout.setVisibility(View.VISIBLE);
				addImView.setVisibility(View.GONE);
				addImRow(inflaterForIm, imLayout, addImView, imEntries, new ImEntry());
			}
		});

		final LinearLayout memoLayout = (LinearLayout) rootView.findViewById(R.id.memo_layout);
		final LayoutInflater inflaterForMemo = inflater;
		addMemoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				memoLayout.setVisibility(View.VISIBLE);
				addMemoView.setVisibility(View.GONE);
				addMemoRow(inflaterForMemo, memoLayout, addMemoView, contact);
			}
		});

		final LinearLayout nicknameLayout = (LinearLayout) rootView.findViewById(R.id.nickname_layout);
		final LayoutInflater inflaterForNick = inflater;
		addNicknameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				nicknameLayout.setVisibility(View.VISIBLE);
				addNicknameView.setVisibility(View.GONE);
				addNicknameRow(inflaterForNick, nicknameLayout, addNicknameView, nicknameEntries, new Note());
			}
		});

		// Clear the chosen groups when the account changes
		accountNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// Only a non-empty old value is recorded. Clearing the name therefore keeps the
				// previous value for the next comparison.
				if (s != null && s.length() != 0) {
					lastTypedText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Groups are cleared only when the new text is non-empty and differs from the
				// recorded old text. For example, a change from "a@x" to "b@x" clears them, while
				// setting "a@x" again does nothing.
				if (s != null && s.length() != 0 && s.toString() != null) {
					if (!s.toString().equals(lastTypedText)) {
						if (groupLayout != null) {
							LinearLayout addGroupRow = (LinearLayout) groupLayout
									.findViewById(R.id.add_group_layout);

							// The add_group_layout row exists only after a group row was added, so
							// with no group rows nothing is cleared and no toast is shown.
							if (addGroupRow != null) {
								TextView groupField = (TextView) addGroupRow.findViewById(R.id.group);
								addGroupView.setVisibility(View.VISIBLE);
								// The view text, the contact's group list and all views in the
								// group layout are cleared together, so none of them keeps an old
								// group.
								groupField.setText("");
								if (contact != null && contact.groups != null) {
									contact.groups.clear();
								}
								groupLayout.removeAllViews();
								ContactUtils.showToast(getActivity(),
										getString(R.string.removeGroupMess));
							}

						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return rootView;
	}

	/**
	 * Runs for both modes. In edit mode the focus was also requested at the end of filling the
	 * form.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Focus the first field
		requestNameFocus();
	}

	/**
	 * Create a new instance for the given phone number.
	 */
	public static ContactEditFragment newInstance(String number) {
		// Only PHONE_NUMBER is set, so the fragment opens in new-contact mode with the first phone
		// row filled in as mobile.
		ContactEditFragment f = new ContactEditFragment();

		// Supply info input as an argument.
		Bundle args = new Bundle();
		args.putString("PHONE_NUMBER", number);
		f.setArguments(args);

		return f;
	}

	/**
	 * Create a new instance for the given mail name and address.
	 */
	public static ContactEditFragment newInstance(String parameMailName, String mailAddress) {
		// Sets only the email keys. The name goes to the family-name field and the address to the
		// first email row.
		ContactEditFragment f = new ContactEditFragment();

		Bundle args = new Bundle();
		args.putString("EMAIL_ADDRESS", mailAddress);
		args.putString("EMAIL_NAME", parameMailName);
		f.setArguments(args);

		return f;
	}

	/**
	 * Create a new instance for editing the given contact.
	 */
	public static ContactEditFragment newInstance(ContactBook detail) {

		// ContactBook travels as a Serializable in the Bundle, and its presence switches
		// onCreateView into edit mode.
		ContactEditFragment f = new ContactEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("KEY_DETAIL_BEAN", detail);
		f.setArguments(args);

		return f;
	}

	/**
	 * save data into system.
	 */
	public void saveContact(Context context, String accountType, String accountName) {
		// check inputs
		if (!ContactUtils.isValidContact(context, accountType, accountName, contact)) {
			// When isValidContact refuses, nothing is written and no task starts.
			return;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName)
				.build());

		// The name row is inserted even when every name is empty or null. Phonetic names are
		// written only for Japanese locales and the middle name only for others.
		if (ContactUtils.isJapaneseLocale()) {
			// structured name
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, contact.givenName)
					.withValue(StructuredName.FAMILY_NAME, contact.familyName)
					.withValue(StructuredName.PHONETIC_GIVEN_NAME, contact.phoneticGivenName)
					.withValue(StructuredName.PHONETIC_FAMILY_NAME, contact.phoneticFamilyName)
					.build());
		} else {
			// structured name
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, contact.givenName)
					.withValue(StructuredName.FAMILY_NAME, contact.familyName)
					.withValue(StructuredName.MIDDLE_NAME, contact.middleName)
					.build());
		}

		// Nickname
		if (contact.nicknames != null && contact.nicknames.size() > 0) {
			for (int i = 0; i < contact.nicknames.size(); i++) {
				// Entries whose key value is empty are skipped, so blank rows left in the form add
				// nothing. The same rule holds for phones, emails, IMs, events and websites.
				if (!TextUtils.isEmpty(contact.nicknames.get(i).name)) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
							.withValue(Nickname.NAME, contact.nicknames.get(i).name)
							.build());

				}
			}
		}

		// Phone number
		if (contact.phones != null && contact.phones.size() > 0) {
			for (int i = 0; i < contact.phones.size(); i++) {
				if (!TextUtils.isEmpty(contact.phones.get(i).number)) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, contact.phones.get(i).number)
							.withValue(Phone.TYPE, contact.phones.get(i).type)
							.withValue(Phone.LABEL, contact.phones.get(i).label)
							.build());

				}
			}
		}

		if (contact.emails != null && contact.emails.size() > 0) {
			for (int i = 0; i < contact.emails.size(); i++) {
				if (!TextUtils.isEmpty(contact.emails.get(i).address)) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(CommonDataKinds.Email.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(CommonDataKinds.Email.DATA, contact.emails.get(i).address)
							.withValue(CommonDataKinds.Email.TYPE, contact.emails.get(i).type)
							.withValue(CommonDataKinds.Email.LABEL, contact.emails.get(i).label)
							.build());

				}
			}
		}

		// IM
		if (contact.ims != null && contact.ims.size() > 0) {
			for (int i = 0; i < contact.ims.size(); i++) {
				if (!TextUtils.isEmpty(contact.ims.get(i).data)) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
							.withValue(Im.DATA, contact.ims.get(i).data)
							.withValue(Im.PROTOCOL, contact.ims.get(i).protocol)
							.withValue(Im.CUSTOM_PROTOCOL, contact.ims.get(i).customProtocol)
							.build());

				}
			}
		}

		// Address
		if (contact.addresses != null && contact.addresses.size() > 0) {
			for (int i = 0; i < contact.addresses.size(); i++) {
				// Addresses and organizations are filtered through ContactUtils validators rather
				// than by a single empty check.
				if (ContactUtils.isValidAddress(contact.addresses.get(i))) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.POSTCODE, contact.addresses.get(i).postcode)
							.withValue(StructuredPostal.COUNTRY, contact.addresses.get(i).country)
							.withValue(StructuredPostal.REGION, contact.addresses.get(i).region)
							.withValue(StructuredPostal.CITY, contact.addresses.get(i).city)
							.withValue(StructuredPostal.NEIGHBORHOOD, contact.addresses.get(i).neighborhood)
							.withValue(StructuredPostal.STREET, contact.addresses.get(i).street)
							.withValue(StructuredPostal.TYPE, contact.addresses.get(i).type)
							.withValue(StructuredPostal.LABEL, contact.addresses.get(i).label)
							.build());

				}
			}
		}

		// event
		if (contact.events != null && contact.events.size() > 0) {
			for (int i = 0; i < contact.events.size(); i++) {
				if (!TextUtils.isEmpty(contact.events.get(i).startDate)) {
					Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
							.withValue(Event.START_DATE, contact.events.get(i).startDate)
							.withValue(Event.TYPE, contact.events.get(i).type);

					// LABEL is written only for custom events. For example, a birthday entry is
					// stored with its type alone, even when its label is set.
					if (contact.events.get(i).type == Event.TYPE_CUSTOM) {
						builder.withValue(Event.LABEL, contact.events.get(i).label);
					}

					ops.add(builder.build());
				}
			}
		}

		// website
		if (contact.websites != null && contact.websites.size() > 0) {
			for (int i = 0; i < contact.websites.size(); i++) {
				if (!TextUtils.isEmpty(contact.websites.get(i).url)) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Website.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
							.withValue(Website.URL, contact.websites.get(i).url)
							.withValue(Website.TYPE, contact.websites.get(i).type)
							.withValue(Website.LABEL, contact.websites.get(i).label)
							.build());

				}
			}
		}

		// org
		if (contact.organizations != null && contact.organizations.size() > 0) {
			for (int i = 0; i < contact.organizations.size(); i++) {
				if (ContactUtils.isValidOrganization(contact.organizations.get(i))) {
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
							.withValue(Organization.COMPANY, contact.organizations.get(i).company)
							.withValue(Organization.DEPARTMENT, contact.organizations.get(i).department)
							.withValue(Organization.TITLE, contact.organizations.get(i).jobTitle)
							.withValue(Organization.TYPE, contact.organizations.get(i).type)
							.withValue(Organization.LABEL, contact.organizations.get(i).label)
							.build());

				}
			}
		}

		// Notes
		if (contact.notes != null && contact.notes.size() > 0) {
			// Only the first note is stored; later notes are ignored.
			if (!TextUtils.isEmpty(contact.notes.get(0).text)) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(CommonDataKinds.Note.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Note.NOTE, contact.notes.get(0).text)
						.build());
			}
		}

		// groups
		if (contact.groups != null && contact.groups.size() > 0) {

			for (int i = 0; i < contact.groups.size(); i++) {
				// Every group entry becomes a membership row, with groupId written as a string
				// into GROUP_ROW_ID.
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0)
						.withValue(GroupMembership.GROUP_ROW_ID, String.valueOf(contact.groups.get(i).groupId))
						.build());
			}
		}

		// Always true by this point, so the task starts whenever validation passed.
		if (ops.size() > 0) {
			SaveContactTask task = new SaveContactTask(getActivity());

			task.listener = new SaveContactTask.OnSaveListener() {
				@Override
				public void onSaved(Context context, String lookupUri) {
					showSaveResult(context, lookupUri);
				}
			};

			// THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
			// AsyncTasks. The arguments are read back in this order: ops at index 0 and contact at
			// index 1.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ops, contact);
		}

	}

	/**
	 * Static, so the task holds no hidden reference to the fragment. The context is held weakly,
	 * so it can be collected while the task runs.
	 */
	static final class SaveContactTask extends AsyncTask<Object, Void, String> {

		OnSaveListener listener;
		private WeakReference<Context> contextRef;
		/**
		 * Set on the background thread once the main batch succeeds. AsyncTask makes that write
		 * visible to onPostExecute.
		 */
		private boolean inserted = false;

		SaveContactTask(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		interface OnSaveListener {

			void onSaved(Context context, String lookupUri);

		}

		@Override
		protected String doInBackground(Object... objects) {

			return applyContactBatch(objects);
		}

		@Override
		protected void onPostExecute(String lookupUri) {

			// The listener fires only when the insert batch succeeded. lookupUri can still be
			// null, either when the lookup failed or when a later step threw. The context can be
			// null if it was collected, and showSaveResult then returns early.
			if (listener != null && inserted) {
				Context context = contextRef.get();
				listener.onSaved(context, lookupUri);
			}
		}

		/**
		 * Returns the contact lookup URI as a string, or null. If the context was collected, the
		 * null dereference is caught, inserted stays false, and the listener is never called.
		 */
		private String applyContactBatch(Object... objects) {

			ArrayList<ContentProviderOperation> ops = (ArrayList<ContentProviderOperation>) objects[0];
			ContactBook contact = (ContactBook) objects[1];
			String result = null;
			try {
				ContentProviderResult[] results = null;
				Context context = contextRef.get();
				results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// Set right after the main batch, so a later failure in the photo, ringtone or
				// star steps still counts as a successful insert.
				inserted = true;
				if (results != null && results.length > 0) {
					// results[0] belongs to operation 0, the raw-contact insert, so its URI
					// identifies the new raw contact.
					Uri rawContactUri = results[0].uri;
					if (rawContactUri != null) {
						// Photo
						if ((contact.photos != null) && !contact.photos.isEmpty()
								&& !TextUtils.isEmpty(contact.photos.get(0).photoUri)) {
							// The photo is written to the raw contact's display-photo path, using
							// the URI stored in the first photo entry.
							Uri photoUri = Uri.withAppendedPath(rawContactUri, Contacts.Photo.DISPLAY_PHOTO);
							ContactEditorFragment.writePhoto(context, Uri.parse(contact.photos.get(0).photoUri),
									photoUri, true);
						}
						// The ringtone and star are updated on the aggregated contact through its
						// lookup URI, not on the raw contact.
						Uri contactUri = RawContacts.getContactLookupUri(context.getContentResolver(),
								rawContactUri);

						if (contactUri != null) {
							result = String.valueOf(contactUri);

							/* ringtone */
							ArrayList<ContentProviderOperation> updateOps = new ArrayList<ContentProviderOperation>();
							if ((contact.photos != null) && !contact.photos.isEmpty()
									&& !TextUtils.isEmpty(contact.photos.get(0).ringtoneUri)) {
								updateOps.add(ContentProviderOperation.newUpdate(contactUri)
										.withValue(Contacts.CUSTOM_RINGTONE, contact.photos.get(0).ringtoneUri)
										.build());
							}

							// Star
							if (ContactUtils.isStarred(contact)) {
								updateOps.add(ContentProviderOperation.newUpdate(
										contactUri)
										.withValue(Contacts.STARRED, true)
										.build());
							}

							// The second batch runs only when there is a ringtone or a star to
							// set.
							if (updateOps.size() > 0) {
								context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, updateOps);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				ContactUtils.reportError();
			}
			return result;
		}
	}

	/**
	 * Show Save result.
	 */
	public void showSaveResult(Context context, String lookupUri) {

		if (context == null) {
			return;
		}

		if ((contact != null) && (lookupUri != null)) {
			this.contact.uri = lookupUri;
		}

		ContactUtils.showToast(context,
				context.getString(R.string.saveFinishedMess));

		ContactBook localRes = this.contact;
		if (localRes != null) {

			// Null entries are skipped, but a null name, number or address inside an entry is
			// still added as a null element.
			ArrayList<String> titleArray = new ArrayList<String>();
			ArrayList<Note> titles = localRes.nicknames;
			if (titles != null) {
				for (int i = 0; i < titles.size(); i++) {
					Note tempTitle = titles.get(i);
					if (tempTitle != null) {
						titleArray.add(tempTitle.name);
					}
				}
			}

			ArrayList<String> phoneArray = new ArrayList<String>();
			ArrayList<CallStats> phones = localRes.phones;
			if (phones != null) {
				for (int i = 0; i < phones.size(); i++) {
					CallStats tempPhone = phones.get(i);
					if (tempPhone != null) {
						phoneArray.add(tempPhone.number);
					}
				}
			}

			ArrayList<String> emailArray = new ArrayList<String>();
			ArrayList<EmailEntry> emails = localRes.emails;
			if (emails != null) {
				for (int i = 0; i < emails.size(); i++) {
					EmailEntry tempEmail = emails.get(i);
					if (tempEmail != null) {
						emailArray.add(tempEmail.address);
					}
				}
			}

			ArrayList<String> organiArray = new ArrayList<String>();
			ArrayList<BaseContact> orgs = localRes.organizations;
			if (orgs != null) {
				for (int i = 0; i < orgs.size(); i++) {
					BaseContact tempOrg = orgs.get(i);
					if (tempOrg != null) {
						// Company, department and job title are joined with no separator, and null becomes "". For
						// example "X", null and "Y" give "XY".
						StringBuilder strbld = new StringBuilder();
						strbld.append(tempOrg.company != null ? tempOrg.company : "");
						strbld.append(tempOrg.department != null ? tempOrg.department : "");
						strbld.append(tempOrg.jobTitle != null ? tempOrg.jobTitle : "");
						organiArray.add(strbld.toString());
					}
				}
			}

			// Build the display name in the layout's name order
			StringBuilder strBuilder = new StringBuilder();
			// Parts are joined with single spaces, and a null part becomes "". For example, given
			// "Ann", no middle name and family "Lee" give "Ann  Lee" with two spaces.
			if (ContactUtils.isJapaneseLocale()) {
				strBuilder.append(localRes.familyName != null ? localRes.familyName : "");
				strBuilder.append(" ");
				strBuilder.append(localRes.givenName != null ? localRes.givenName : "");
			} else {
				strBuilder.append(localRes.givenName != null ? localRes.givenName : "");
				strBuilder.append(" ");
				strBuilder.append(localRes.middleName != null ? localRes.middleName : "");
				strBuilder.append(" ");
				strBuilder.append(localRes.familyName != null ? localRes.familyName : "");
			}

			Intent intent = new Intent(context, ContactDetailActivity.class);
			intent.putExtra("URI", localRes.uri);
			intent.putExtra("NAME", strBuilder.toString());
			intent.putExtra("FURIGANA_SEI", localRes.phoneticFamilyName);
			intent.putExtra("FURIGANA_NA", localRes.phoneticGivenName);
			intent.putExtra("FAMILY_NAME", localRes.familyName);
			intent.putExtra("GIVEN_NAME", localRes.givenName);
			intent.putStringArrayListExtra("NICKNAME", titleArray);
			intent.putStringArrayListExtra("PHONE_NO", phoneArray);
			intent.putStringArrayListExtra("EMAIL", emailArray);
			intent.putStringArrayListExtra("ORGANIZATION", organiArray);
			// STARRED is passed as the string "1" or "0", not as a boolean.
			intent.putExtra("STARRED", ContactUtils.isStarred(localRes) ? "1" : "0");
			intent.putExtra("HAS_DATA", true);

			// A failure to start the detail screen is only logged; the host activity is still
			// finished below.
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		((Activity) context).finish();
	}
}
