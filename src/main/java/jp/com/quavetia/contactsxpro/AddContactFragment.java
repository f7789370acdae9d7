/*
 * Builds and runs the form for entering a new contact. onCreateView inflates the add_contact
 * layout, picks colors from the theme type and preferences, finds the name and section views,
 * loads the spinner value arrays and gathers the device's accounts. Each add*Row method inflates
 * one input row, adds its model object to a caller-supplied list and binds listeners that copy
 * edits straight into that object, so the lists mirror the rows on screen. onActivityResult takes
 * back ringtone and photo results, and onDestroy recycles the arrays and clears every field. The
 * row builders read textColor and the value arrays, so they belong between onCreateView and
 * onDestroy.
 */
package jp.com.quavetia.contactsxpro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.com.quavetia.contactsxpro.model.AddressEntry;
import jp.com.quavetia.contactsxpro.model.AddressInfo;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.CallStats;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.model.EmailEntry;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.ImEntry;
import jp.com.quavetia.contactsxpro.model.Note;
import jp.com.quavetia.contactsxpro.model.PhotoEntry;
import jp.com.quavetia.contactsxpro.model.Recipient;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddContactFragment extends ContactEditorFragment {
	protected final String cropFileName = "crop_profile.jpg";

	protected View rootView = null;
	
	/**
	 * Text color for every field, spinner item and tinted hint on the form. onCreateView sets it
	 * from the theme type: black for the light themes, or the "key_test_color2" preference
	 * (default white) for theme "2". It stays 0 until then and is set back to 0 by onDestroy.
	 */
	protected int textColor = 0;
    /**
     * Starts as a resource id, not a color. onCreateView replaces it with the "key_test_color7"
     * preference, or the integer resource it names. setupPhotoClick then uses it as the photo
     * background after the photo is deleted.
     */
    protected int defaultColor = R.integer.default_profile_color_gray;

	protected ImageView photoView = null;
	/**
	 * Value arrays that run parallel to each spinner's entry list. The string at the selected
	 * position is parsed as the numeric type. A value of "0" ("-1" for IM) opens the custom-label
	 * dialog. A position past the end of the array counts as a custom label. onCreateView loads
	 * all seven together and onDestroy recycles them.
	 */
	protected TypedArray phoneNumberValues = null;
	protected TypedArray emailValues = null;
	protected TypedArray eventValues = null;
	protected TypedArray orgValues = null;
	protected TypedArray addressValues = null;
	protected TypedArray websiteValues = null;
    protected TypedArray imValues = null;

    /**
     * Each row builder adds its model object to one of these lists when the row is created and
     * removes it when the row is deleted. A list therefore holds one object per visible row. The
     * exception is a cleared first row, which keeps its object with null values.
     */
    protected ArrayList<CallStats> phoneEntries = null;
	protected ArrayList<EmailEntry> emailEntries = null;
	protected ArrayList<BaseContact> orgEntries = null;
	protected ArrayList<Note> nicknameEntries = null;
    protected ArrayList<AddressEntry> addressEntries = null;
    protected ArrayList<Email> eventEntries = null;
    protected ArrayList<AddressInfo> websiteEntries = null;
    protected ArrayList<ImEntry> imEntries = null;
	protected ArrayList<PhotoEntry> photoEntries = null;
	protected final int maxRows = 4;
	/**
	 * Byte form of the current photo, made by ContactUtils.toByteArray when a photo result
	 * arrives. Deleting the photo sets it to null. In both cases photoChanged becomes true, so "no
	 * photo" and "photo removed" can be told apart.
	 */
	protected byte[] photoBytes = null;

	protected ImageButton saveButton = null;
	protected SharedPreferences prefs = null;
	protected ImageView starButton = null;

	protected EditText familyNameField = null;
	protected EditText givenNameField = null;
	protected EditText furiganaFamilyField = null;
	protected EditText furiganaGivenField = null;
	protected EditText middleNameField = null;
	protected TextView addPhoneView = null;
	protected TextView addEmailView = null;
	protected TextView addEventView = null;
	protected TextView addOrganiView = null;
	protected TextView addGroupView = null;
	protected TextView addAddressView = null;
	protected TextView addWebsiteView = null;
	protected TextView addImView = null;
	protected TextView addMemoView = null;
	protected TextView addNicknameView = null;
	protected RelativeLayout accountLayout = null;
	protected TextView accountTitleView = null;
	protected TextView accountNameView = null;
	protected ImageView accountImageView = null;

	/**
	 * URI of the chosen ringtone or audio file, stored by onActivityResult. The picker receives it
	 * as the existing selection so the current choice is highlighted. The remove button in
	 * bindSoundRow clears it.
	 */
	protected Uri ringtoneUri = null;
    protected TextView soundView = null;
    /**
     * Label of the item currently highlighted in the ringtone-type dialog. Each time the dialog
     * opens it is reset to the first item, and RingtoneChoiceListener updates it on every tap.
     * RingtonePickListener compares it against the item strings to decide which picker to launch.
     */
    protected String ringtoneTypeLabel = null;

	protected List<ContactRow> accounts = null;

	/**
	 * Read from the "fontsize" preference, default 18. styleField applies it to the name fields
	 * only; the other rows keep their layout sizes.
	 */
	private int fontSize = 0;
	protected boolean photoChanged = false;
	protected long lastClickTime = 0L;
	protected final long clickInterval = 1000L;
	protected String accountType = null;
	protected String accountName = null;
	protected Drawable defaultPhotoDrawable = null;

	/**
	 * List adapter over ContactRow entries built by queryAccounts. Each row shows the
	 * authenticator icon, the account name and the account type in parentheses.
	 */
	final class AccountAdapter extends ArrayAdapter {
		private List<ContactRow> accountList;

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 * @param account
		 */
		public AccountAdapter(Context context, List<ContactRow> account) {
			super(context, android.R.layout.simple_list_item_1, account);

			accountList = account;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {

			// Goes through getAccount, so a position outside the list returns null instead of
			// throwing.
			return getAccount(position);
		}

		/**
		 * @param position
		 * @return 指定位置のアカウント
		 */
		private ContactRow getAccount(int position) {
			// A null list or an out-of-range index both give null. The IndexOutOfBoundsException
			// is caught for that purpose.
			if (accountList != null) {
				try {
					return accountList.get(position);
				} catch (IndexOutOfBoundsException iobe) {
					return null;
				}
			}
			return null;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			LayoutInflater inflater =
					LayoutInflater.from(getActivity());
			// A new row view and holder are inflated on every call. convertView is not reused, so
			// the holder tag is set but never read back in this adapter.
			view = inflater.inflate(R.layout.item9, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.icon);
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.packageNameView =
					(TextView) view.findViewById(R.id.packageName);
			view.setTag(holder);

			ContactRow account = getAccount(position);
			// queryAccounts stores the authenticator package name in note and its icon resource id
			// in type. The icon is loaded from that package through PackageManager.getDrawable.
			// Rows taken from the contacts Settings table have no note, so they show no icon.
			if (account.note != null) {
				PackageManager pm = getActivity().getPackageManager();
				holder.iconView
						.setImageDrawable(pm.getDrawable(account.note,
								account.type, null));
			}
			holder.nameView.setText(account.accountName);
			String accountSt = account.accountType;
			// The account type string is wrapped in parentheses under the account name.
			holder.packageNameView.setText("(" + accountSt + ")");
			return view;
		}

		final class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView packageNameView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass runs first. The inherited contact field is then replaced with an empty
		// ContactBook, so a new contact always starts blank, and every entry list starts empty.
		super.onCreateView(inflater, container, savedInstanceState);
		contact = new ContactBook();
		phoneEntries = new ArrayList<CallStats>();
		emailEntries = new ArrayList<EmailEntry>();
		orgEntries = new ArrayList<BaseContact>();
        nicknameEntries = new ArrayList<Note>();
        addressEntries = new ArrayList<AddressEntry>();
        eventEntries = new ArrayList<Email>();
        websiteEntries = new ArrayList<AddressInfo>();
        imEntries = new ArrayList<ImEntry>();
		photoEntries = new ArrayList<PhotoEntry>();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		//コンタクトプロフィール背景カラー取得
		defaultColor = prefs.getInt("key_test_color7", getResources().getInteger(R.integer.default_profile_color_gray));
		//フォントサイズ取得
        fontSize = prefs.getInt("fontsize", 18);

		// attachToRoot is false because the fragment returns this view and the system attaches it
		// to the container.
		rootView = inflater.inflate(R.layout.add_contact, container, false);
		starButton = (ImageView) rootView.findViewById(R.id.star);
		// The star starts unselected, so a new contact is unstarred until the user taps it.
		starButton.setSelected(false);
		ScrollView baseLayout = (ScrollView) rootView.findViewById(R.id.baseLayout);

		// Theme types "0", "1" and any unknown value all use a white background and black text;
		// they differ only in the star drawable. Theme "2" takes the app's background color, the
		// preference text color, and a star icon tinted dark gray.
		if ("0".equals(ContactsApplication.getInstance().getThemeType())) {// ライトテーマ
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
			textColor = Color.BLACK;
			starButton.setBackgroundResource(R.drawable.starred_button_blue);
		} else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {// ピンクテーマ
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
			textColor = Color.BLACK;
			starButton.setBackgroundResource(R.drawable.starred_button_pink);
		} else if ("2".equals(ContactsApplication.getInstance().getThemeType())) {// ブラックテーマ
			baseLayout.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
			textColor = prefs.getInt("key_test_color2", Color.WHITE);
			starButton.setImageResource(R.drawable.ic_starred);
            starButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray), PorterDuff.Mode.SRC_IN);
		} else {
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
			textColor = Color.BLACK;
			starButton.setBackgroundResource(R.drawable.starred_button_blue);
		}


		if (AppConstants.debugEnabled) {
			rootView.findViewById(R.id.secondBaseLayout);
			if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
				getActivity();
				ContactsApplication.getInstance();
			} else {
				getActivity();
			}
		}

		saveButton = (ImageButton) rootView.findViewById(R.id.save);

		// Each name field goes through styleField, which checks for null. The optional fields
		// below are assigned only for one locale branch.
		familyNameField = (EditText) rootView.findViewById(R.id.sei);
		styleField(familyNameField);
		givenNameField = (EditText) rootView.findViewById(R.id.mei);
		styleField(givenNameField);
		// A Japanese locale gets the two furigana fields; every other locale gets the middle-name
		// field. The unused pair stays null, so any code touching those fields must check for
		// null.
		if (ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
            furiganaFamilyField = (EditText) rootView.findViewById(R.id.furiganaSei);
            styleField(furiganaFamilyField);
            furiganaGivenField = (EditText) rootView.findViewById(R.id.furiganaMei);
            styleField(furiganaGivenField);
		} else {
            middleNameField = (EditText) rootView.findViewById(R.id.middleName);
            styleField(middleNameField);
		}

		addPhoneView = (TextView) rootView.findViewById(R.id.addPhone);
		addEmailView = (TextView) rootView.findViewById(R.id.addEmail);
		addEventView = (TextView) rootView.findViewById(R.id.addEvent);
		addOrganiView = (TextView) rootView.findViewById(R.id.addOrgani);
		addGroupView = (TextView) rootView.findViewById(R.id.addGroup);

		addAddressView = (TextView) rootView.findViewById(R.id.addAddress);
		addWebsiteView = (TextView) rootView.findViewById(R.id.addWebsite);
		addImView = (TextView) rootView.findViewById(R.id.addIm);
		addMemoView = (TextView) rootView.findViewById(R.id.addMemo);
		addNicknameView = (TextView) rootView.findViewById(R.id.addNickname);
		accountLayout = (RelativeLayout) rootView.findViewById(R.id.accountLayout);
		accountTitleView = (TextView) rootView.findViewById(R.id.accountTitle);
		accountNameView = (TextView) rootView.findViewById(R.id.accountName);
		accountImageView = (ImageView) rootView.findViewById(R.id.accountImg);

        soundView = (TextView) rootView.findViewById(R.id.sound);

        // The photo view is found by android.R.id.icon. It is given the shared transition name so
        // a shared-element transition can animate it.
        photoView = (ImageView) rootView.findViewById(android.R.id.icon);
		ContactUtils.setTransitionName(photoView, getString(R.string.trans_name));

		// The check on phoneNumberValues guards all seven arrays, because they are always loaded
		// together. If they already exist, as when the view is recreated for the same fragment,
		// they are reused rather than obtained again.
		if (phoneNumberValues == null) {
		phoneNumberValues =
                getResources().obtainTypedArray(R.array.editPhoneNumberValues);
		emailValues =
                getResources().obtainTypedArray(R.array.editEmailValues);
		eventValues =
                getResources().obtainTypedArray(R.array.editEventValues);
		orgValues =
                getResources().obtainTypedArray(R.array.editOrgValues);
		addressValues =
                getResources().obtainTypedArray(R.array.editAddressValues);
		websiteValues =
                getResources().obtainTypedArray(R.array.editWebSiteValues);
		imValues =
                getResources().obtainTypedArray(R.array.editIMValues);
		}
		// Accounts are queried again each time the view is created. The theme text color is then
		// applied to the account labels.
		accounts = queryAccounts();
		accountTitleView.setTextColor(textColor);
		accountNameView.setTextColor(textColor);

        // Tapping toggles the selected state. Under theme "2" a selected star takes the app accent
        // color. Every other case, including deselection and the light themes, applies the dark
        // gray filter.
        starButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// スターの選択状態を切り替える
				starButton.setSelected(!starButton.isSelected());
				if (starButton.isSelected() && "2".equals(ContactsApplication.getInstance().getThemeType())) {
                    starButton.setColorFilter(ContactsApplication.getInstance().accentColor, PorterDuff.Mode.SRC_IN);
                } else {
                    starButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray), PorterDuff.Mode.SRC_IN);
                }
			}
		});

		return rootView;
	}

	/**
	 * アカウントを取得する。
	 *
	 * @return アカウント一覧
	 */
	private List<ContactRow> queryAccounts() {
		// ContactRow's type holds the authenticator icon id here, and note the authenticator
		// package name.
		Account[] ac =
				AccountManager.get(getActivity()).getAccounts();
		// The result merges two sources. First come the AccountManager accounts, annotated with
		// their authenticator data. Then come account pairs from the contacts Settings table that
		// are not already in the list.
		List<ContactRow> list = new ArrayList<ContactRow>();
		if (ac != null) {
			for (int i = 0; i < ac.length; i++) {
				ContactRow account = new ContactRow();
				account.accountName = ac[i].name;
				account.accountType = ac[i].type;
				// The authenticator list is fetched again for each account. Matching is by type
				// string, and if several descriptions share a type, the last one wins. With no
				// match, type and note keep their defaults.
				AuthenticatorDescription[] descs =
						AccountManager.get(getActivity())
								.getAuthenticatorTypes();
				for (int j = 0; j < descs.length; j++) {
					if (descs[j].type.equals(ac[i].type)) {
						account.type = descs[j].iconId;
						account.note = descs[j].packageName;
					}
				}
				list.add(account);
			}

			// If the provider throws SecurityException, the missing permissions are requested with
			// code 614, a toast explains why, and the activity is finished. If nothing is reported
			// missing, the exception is only logged and the cursor stays null, so only the
			// AccountManager accounts are returned.
			Cursor c = null;
			try {
				c =
						getActivity().getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
								new String[] {
										"account_type",
										"account_name" }, null, null, null);
			} catch (SecurityException se) {
				se.printStackTrace();
				ArrayList<String> permissions = ContactUtils.getMissingPermissions(getActivity());
				//必要なパーミッションを取得
				if (!permissions.isEmpty()) {
					ActivityCompat.requestPermissions(
							getActivity(), permissions.toArray(new String[permissions.size()]),
									614);
					ContactUtils.showToast(getActivity(),getString(R.string.noPermissionDialogMess));
					getActivity().finish();
				}
			}

			// In each Settings row, a null account name is replaced by
			// ContactUtils.getDefaultAccountName for that type. Pairs already in the list are
			// skipped. Added rows carry no icon or package name. An exception stops the loop but
			// keeps the rows added so far, and the cursor is closed in every case.
			if (c != null) {
				try {
					// カーソルのインデックスの最小値が-1

					while (c.moveToNext()) {
						String accountType = c.getString(0);
						String accountName = c.getString(1);
						if (accountName == null) {
							accountName = ContactUtils.getDefaultAccountName(getActivity(),accountType);
						}
						if (ContactUtils.containsAccount(list,accountType, accountName)) {
							continue;
						}
						ContactRow account = new ContactRow();
						account.accountType = accountType;
						account.accountName = accountName;
						list.add(account);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					c.close();
				}
			}
		}
		// When getAccounts returns null, the Settings table is never queried and the list comes
		// back empty.
		return list;
	}

	/**
	 * Request code for the audio-file chooser opened by RingtonePickListener. Code 1 is used for
	 * the system ringtone picker.
	 */
	private static final int RING_TONE_REQUEST_CODE = 5;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			data.getLongExtra(AppConstants.rawContactIdKey, -1);
		}
		// Code 1 comes back from the system ringtone picker with the URI in
		// EXTRA_RINGTONE_PICKED_URI. A null URI, meaning the silent choice, leaves the sound label
		// unchanged. The title comes from the Ringtone object for that URI.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
		    ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if(ringtoneUri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
				if (ringtone != null) {
					String name = ringtone.getTitle(getActivity());
					soundView.setText(name);
					soundView.setTextColor(textColor);
				}
			}
		} else if (requestCode == RING_TONE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ringtoneUri = data.getData();
			if(ringtoneUri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
				if (ringtone != null) {
					String name = ringtone.getTitle(getActivity());
					soundView.setText(name);
					soundView.setTextColor(textColor);
				}
			}
		} else if (resultCode == Activity.RESULT_OK &&
				(requestCode == 7 || requestCode == 2)) {
			cropImage(data, requestCode);
		} else if (resultCode == Activity.RESULT_OK && (requestCode == 3 || requestCode == 4)) {
			PhotoEntry entry = null;
			if (photoEntries.isEmpty()) {
				entry = new PhotoEntry();
				photoEntries.add(entry);
			} else {
				entry = photoEntries.get(0);
			}
			Uri savedImageUri = resolveImageUri(data);
			if (savedImageUri != null) {
				entry.photoUri = savedImageUri.toString();
			}
			Bitmap photo = loadBitmapFromIntent(data);
			byte[] buffer = null;

			// The view's size is captured before the bitmap is set and written back afterwards, so
			// a bitmap of a different size does not resize the photo area.
			int h = photoView.getHeight();
			int w = photoView.getWidth();
			photoView.setImageBitmap(photo);
			photoView.getLayoutParams().height = h;
			photoView.getLayoutParams().width = w;

			// Only a successful conversion replaces photoBytes and sets photoChanged. If the
			// bitmap is null or conversion throws, the previous bytes stay as they were.
			if (photo != null) {
				try {
					buffer = ContactUtils.toByteArray(photo);
					this.photoBytes = buffer;
					photoChanged = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 4
				&& resultCode == Activity.RESULT_OK) {
			ContactUtils.showToast(getActivity(),
					(String) data.getStringExtra("authAccount"));
		}
	}

	/**
	 * 電話番号入力行を追加する。
	 *
	 * @param li
	 * @param phoneLayout
	 * @param addPhone
	 * @param entries
	 * @param stats
	 */
	protected final void addPhoneRow(final LayoutInflater li, final LinearLayout phoneLayout, final TextView addPhone, final ArrayList<CallStats> entries, final CallStats stats) {
		// 新しい電話番号入力行を追加し、フォーカスする
		entries.add(stats);
		// The model object was added to entries before any view exists, so the list and the rows
		// stay in step. Every other multi-row builder here follows the same pattern.
		final LinearLayout addPhoneLayout =
                (LinearLayout) li.inflate(R.layout.add_phone, null);
		final Spinner phoneSpinner =
				(Spinner) addPhoneLayout.findViewById(R.id.phoneSpinner);
		ImageView removePhoneButton =
				(ImageView) addPhoneLayout.findViewById(R.id.removePhone);
		final EditText phoneField =
				(EditText) addPhoneLayout.findViewById(R.id.phone);
		phoneField.setTextColor(textColor);
		tintHint(phoneField, textColor);
		ContactUtils.setSpinnerTextColor(phoneSpinner, textColor);
		// An entry with no number gets the first type from the value array, parsed as an int. An
		// entry with a number restores both its type and its text.
		if (stats != null) {
			if (TextUtils.isEmpty(stats.number)) {
				phoneSpinner.setSelection(0);
				stats.type =
						Integer.parseInt(phoneNumberValues.getString(0));
			} else {
				ArrayAdapter adapter = (ArrayAdapter) phoneSpinner.getAdapter();
				// Type 0 marks a custom label. If the label is not already in the adapter, the
				// adapter is rebuilt from the non-empty entry strings with the label appended, and
				// that last item is selected. For example, entries "Home" and "Work" with label
				// "Cabin" give Home, Work, Cabin, and position 2 is selected.
				if (stats.type == 0) {
					int position = adapter.getPosition(stats.label);
					if (position == -1) {
						ArrayAdapter newAdapter =
								new ArrayAdapter(getActivity(),
										android.R.layout.simple_spinner_item);
						newAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						TypedArray phoneNumbers =
                                getResources().obtainTypedArray(R.array.editPhoneNumberEntries);
						for (int j = 0; j < phoneNumbers.length(); j++) {
							if (!TextUtils.isEmpty(phoneNumbers.getString(j)))
								newAdapter.add(phoneNumbers.getString(j));
						}
						newAdapter.add(stats.label == null ? ""
								: stats.label);
						phoneSpinner.setAdapter(newAdapter);
						phoneSpinner.setSelection(newAdapter.getCount() - 1);
						phoneNumbers.recycle();
					} else {
						phoneSpinner.setSelection(position);
					}
				} else {
					// A standard type is selected by finding its display text, produced by
					// ContactUtils.getPhoneTypeLabel, in the current adapter.
					phoneSpinner.setSelection(adapter
							.getPosition(ContactUtils.getPhoneTypeLabel(
									getActivity(),stats.type,stats.label)));
				}
				phoneField.setText(stats.number);
				// A row restored with a number shows the add link at once, so another phone can be
				// added below it.
				addPhone.setVisibility(View.VISIBLE);
			}
		}
		phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                // Child 0 is the view showing the current selection. It is recolored on each
                // selection because the spinner creates it anew.
                Spinner sp = (Spinner)parent;
                if(parent != null && parent.getChildCount() > 0
                        && parent.getChildAt(0) != null
                        && parent.getChildAt(0) instanceof TextView) {
                    TextView tv = (TextView)parent.getChildAt(0);
                    tv.setTextColor(textColor);
                }
                if (phoneNumberValues == null) {
                    return;
                }
                // Positions inside the value array give the stored value. An appended custom label
                // sits past the end: with N values it is at position N, so value stays null and
                // the item text is kept as the label with type 0.
                String value = null;
                if (phoneNumberValues != null
                        && phoneNumberValues.length() > sp
                        .getSelectedItemPosition()) {
                    value =
                            phoneNumberValues.getString(sp
                                    .getSelectedItemPosition());
                }
                if (value == null) { // custom
                    stats.type = 0;
                    stats.label = sp.getSelectedItem().toString();
                    return;
                }
                // "0" opens the dialog for a new label. Values that ContactUtils.isCustomLabel
                // accepts also store type 0 with the item text. Any other value becomes the
                // numeric type.
                if ("0".equals(value)) { // custom
                    showCustomLabelDialog(li, phoneSpinner,
                            R.array.editPhoneNumberEntries);
                } else if (ContactUtils.isCustomLabel(value)) {
                    stats.type = 0;
                    stats.label = sp.getSelectedItem()
                            .toString();
                } else {
                    stats.type = Integer.parseInt(value);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		phoneField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is mirrored into the entry, with empty text stored as null. Only the
				// bottom row controls the add link, so a new row can be added only while the last
				// row has text.
				String value = phoneField.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.number = null;
					if (addPhoneLayout
							.equals(phoneLayout.getChildAt(phoneLayout
									.getChildCount() - 1)))
						addPhone.setVisibility(View.GONE);
				} else {
					stats.number = value;
					if (addPhoneLayout
							.equals(phoneLayout.getChildAt(phoneLayout
									.getChildCount() - 1)))
						addPhone.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		removePhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Removing the first row only clears it, and its entry stays in the list with a
				// null number. Any other row has its fields reset and is detached from both the
				// layout and the list, and the add link is shown again.
				if (addPhoneLayout.equals(phoneLayout.getChildAt(0))) {
					// 先頭の行は削除できないが値はクリア
					phoneField.setText("");
					stats.number = null;
				} else {
					addPhone.setVisibility(View.VISIBLE);
					stats.number = null;
					stats.label = null;
					stats.type = 0;
					phoneLayout.removeView(addPhoneLayout);
					entries.remove(stats);
				}
			}
		});

		// The row goes at the end of the container. focusWithKeyboard installs its listener before
		// requestFocus, so this first focus already raises the keyboard.
		phoneLayout.addView(addPhoneLayout, phoneLayout.getChildCount());
        //キーボードフォーカス
        focusWithKeyboard(phoneField);
		phoneField.requestFocus();
	}

	/**
	 * メールアドレス入力行を追加する。
	 *
	 * @param li
	 * @param emailLayout
	 * @param addEmail
	 * @param entries
	 * @param stats
	 */
	protected final void addEmailRow(final LayoutInflater li, final LinearLayout emailLayout, final TextView addEmail, final ArrayList<EmailEntry> entries, final EmailEntry stats) {
		// 新しいメールアドレス入力行を追加し、フォーカスする
		entries.add(stats);
		// Same layout and behavior as the phone row, keyed on the address field. Here stats is
		// read without a null check, so callers must pass an entry object.
		final LinearLayout addEmailLayout = (LinearLayout) li.inflate(R.layout.add_email, null);
        ImageView removeEmailButton =
                (ImageView) addEmailLayout.findViewById(R.id.removePhone);
        final EditText emailField =
                (EditText) addEmailLayout.findViewById(R.id.email);
        emailField.setTextColor(textColor);
        final Spinner emailSpinner =
                (Spinner) addEmailLayout.findViewById(R.id.emailSpinner);
        tintHint(emailField, textColor);
        ContactUtils.setSpinnerTextColor(emailSpinner, textColor);
		// An entry with no address gets the first type from the email value array. An entry with
		// an address restores its type and text.
		if (TextUtils.isEmpty(stats.address)) {
			emailSpinner.setSelection(0);
			stats.type =
					Integer.parseInt(emailValues.getString(0));
		} else {
			ArrayAdapter adapter = (ArrayAdapter) emailSpinner.getAdapter();
			// Custom labels (type 0) not already in the adapter are appended to a rebuilt adapter
			// and selected, in the same way as phone labels.
			if (stats.type == 0) {
				int position = adapter.getPosition(stats.label);
				if (position == -1) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray emailTypes =
                            getResources().obtainTypedArray(R.array.editEmailEntries);
					for (int j = 0; j < emailTypes.length(); j++) {
						if (!TextUtils.isEmpty(emailTypes.getString(j)))
							newAdapter.add(emailTypes.getString(j));
					}
					newAdapter.add(stats.label == null ? ""
							: stats.label);
					emailSpinner.setAdapter(newAdapter);
					emailSpinner.setSelection(newAdapter.getCount() - 1);
					emailTypes.recycle();
				} else {
					emailSpinner.setSelection(position);
				}
			} else {
				// A standard type is selected by the text from ContactUtils.getEmailTypeLabel.
				emailSpinner.setSelection(adapter
						.getPosition(ContactUtils.getEmailTypeLabel(
								getActivity(),stats.type, stats.label)));
			}
			emailField.setText(stats.address);
		}

		emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
                // Mapping from spinner position to email type follows the phone spinner exactly,
                // including the isCustomLabel branch.
                Spinner sp = (Spinner)parent;
                if(parent != null && parent.getChildCount() > 0
                        && parent.getChildAt(0) != null
                        && parent.getChildAt(0) instanceof TextView) {
                    TextView tv = (TextView)parent.getChildAt(0);
                    tv.setTextColor(textColor);
                }
                if (emailValues == null) {
                    return;
                }
                String value = null;
                if (emailValues != null
                        && emailValues.length() > sp
                        .getSelectedItemPosition()) {
                    value =
                            emailValues.getString(sp
                                    .getSelectedItemPosition());
                }
                if (value == null) { // custom
                    stats.type = 0;
                    stats.label = sp.getSelectedItem().toString();
                    return;
                }
                if ("0".equals(value)) { // custom
                    showCustomLabelDialog(li, emailSpinner,
                            R.array.editEmailEntries);
                } else if (ContactUtils.isCustomLabel(value)) {
                    stats.type = 0;
                    stats.label = sp.getSelectedItem()
                            .toString();
                } else {
                    stats.type = Integer.parseInt(value);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The address is mirrored into the entry, with empty text stored as null. Only the
				// last row shows or hides the add link.
				String value = emailField.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.address = null;
					if (addEmailLayout
							.equals(emailLayout.getChildAt(emailLayout
									.getChildCount() - 1)))
						addEmail.setVisibility(View.GONE);
				} else {
					stats.address = value;
					if (addEmailLayout
							.equals(emailLayout.getChildAt(emailLayout
									.getChildCount() - 1)))
						addEmail.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		removeEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first email row is cleared in place and keeps its entry. Other rows are
				// reset and removed from both the layout and the list.
				if (addEmailLayout.equals(emailLayout.getChildAt(0))) {
					// 先頭の行は削除できないが値はクリア
					emailField.setText("");
					stats.address = null;
				} else {
					addEmail.setVisibility(View.VISIBLE);
					stats.address = null;
					stats.label = null;
					stats.type = 0;
					emailLayout.removeView(addEmailLayout);
					entries.remove(stats);
				}
			}
		});

		// The row is appended, and the keyboard listener is installed before focus is requested.
		emailLayout.addView(addEmailLayout, emailLayout.getChildCount());
		//キーボードフォーカス
		focusWithKeyboard(emailField);
		emailField.requestFocus();
	}

	/**
	 * イベント入力行を追加する。
	 *
	 * @param li
	 * @param eventLayout
	 * @param addEvent
	 * @param entries
	 * @param stats
	 */
	protected final void addEventRow(final LayoutInflater li,
							   final LinearLayout eventLayout, final TextView addEvent,
							   final ArrayList<Email> entries,
							   final Email stats) {
		// イベント入力行を追加し、フォーカスする
		entries.add(stats);
		// The date is shown in a TextView and set only through DatePickerDialog. startDate holds
		// it in the year-month-day form that parseBirthday splits on "-".
		final LinearLayout addEventLayout =(LinearLayout) li.inflate(R.layout.add_event, null);
        ImageView removeEventButton =
                (ImageView) addEventLayout.findViewById(R.id.removeEvent);
        final TextView eventField =
                (TextView) addEventLayout.findViewById(R.id.event);
        ImageButton eventButton = (ImageButton) addEventLayout.findViewById(R.id.eventButton);
        final Spinner eventSpinner =
                (Spinner) addEventLayout.findViewById(R.id.eventSpinner);
        eventField.setTextColor(textColor);
        ContactUtils.setSpinnerTextColor(eventSpinner, textColor);
		if (stats != null) {
			// An event with no date gets the first event type, and its text is grayed with
			// disableColor as a placeholder.
			if (TextUtils.isEmpty(stats.startDate)) {
				eventSpinner.setSelection(0);
				stats.type =
						Integer.parseInt(eventValues.getString(0));
                eventField.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableColor));
			} else {
				ArrayAdapter adapter =
						(ArrayAdapter) eventSpinner.getAdapter();
				// Unlike the phone and email rows, a custom type always rebuilds the adapter with
				// the label appended, without first looking it up.
				if (stats.type == 0) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray eventTypes =
							getResources().obtainTypedArray(R.array.editEventEntries);
					for (int j = 0; j < eventTypes.length(); j++) {
						if (!TextUtils.isEmpty(eventTypes.getString(j)))
							newAdapter.add(eventTypes.getString(j));
					}
					newAdapter.add(stats.label == null ? ""
							: stats.label);
					eventSpinner.setAdapter(newAdapter);
					eventSpinner.setSelection(newAdapter.getCount() - 1);
					eventTypes.recycle();
				} else {
					eventSpinner.setSelection(adapter
							.getPosition(ContactUtils.getEventTypeLabel(
									getActivity(),stats.type,stats.label)));
				}
				// The stored date goes through parseBirthday into a Calendar and is then formatted
				// by ContactUtils.formatDate for display.
				eventField.setText(ContactUtils.formatDate(
                        parseBirthday(stats.startDate)));
                eventField.setTextColor(textColor);
			}
		}
		eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
                // The event spinner maps positions like the phone spinner, but has no
                // isCustomLabel branch: any value other than "0" is parsed as the type.
                Spinner sp = (Spinner)parent;
                if(parent != null && parent.getChildCount() > 0
                        && parent.getChildAt(0) != null
                        && parent.getChildAt(0) instanceof TextView) {
                    TextView tv = (TextView)parent.getChildAt(0);
                    tv.setTextColor(textColor);
                }
                if (eventValues == null) {
                    return;
                }
                String value = null;
                if (eventValues != null
                        && eventValues.length() > sp
                        .getSelectedItemPosition()) {
                    value =
                            eventValues.getString(sp
                                    .getSelectedItemPosition());
                }
                if (value == null) { // custom
                    stats.type = 0;
                    stats.label = sp.getSelectedItem().toString();
                    return;
                }
                if ("0".equals(value)) { // custom
                    showCustomLabelDialog(li, eventSpinner,
                            R.array.editEventEntries);
                } else {
                    stats.type =
                            Integer.parseInt(value);
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        eventField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text nulls startDate. Non-empty text is not copied back, because
                // DateSetListener writes startDate directly. Only the last row toggles the add
                // link.
                String value = eventField.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    stats.startDate = null;
                    //最後尾の行なら非表示にする
                    if (addEventLayout
                            .equals(eventLayout.getChildAt(eventLayout
                                    .getChildCount() - 1)))
                        addEvent.setVisibility(View.GONE);
                } else {
                    //最後尾の行なら表示に戻す
                    if (addEventLayout
                            .equals(eventLayout.getChildAt(eventLayout
                                    .getChildCount() - 1)))
                        addEvent.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

		removeEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The first event row is reset to the default event text in the disabled color,
				// and the add link is hidden. Later rows are reset and removed from both the
				// layout and the list.
				if (addEventLayout.equals(eventLayout.getChildAt(0))) {
                    eventField.setText(getString(R.string.defaultEventText));
                    eventField.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableColor));
					stats.startDate = null;
                    addEvent.setVisibility(View.GONE);
				} else {
					addEvent.setVisibility(View.VISIBLE);
					stats.startDate = null;
					stats.label = null;
					stats.type = 0;
					eventLayout.removeView(addEventLayout);
					entries.remove(stats);
				}
			}
		});

		eventLayout.addView(addEventLayout, eventLayout.getChildCount());
		// This row has no keyboard helper because its field is not typed into. Focus instead opens
		// the date picker through the listener below.
		eventField.requestFocus();

		eventField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On focus, the picker opens on the stored date parsed by ContactUtils.parseDate,
				// or on today when there is none.
				if (hasFocus) {
					Calendar cal = null;
					if (stats != null
							&& stats.startDate != null) {
						cal = ContactUtils.parseDate(stats.startDate);
					} else {
						cal = Calendar.getInstance();
					}
					new DatePickerDialog(getActivity(),
							new DateSetListener(eventField, stats),
							cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				}
			}
		});
		eventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Calendar cal = null;
                if (stats != null
                        && stats.startDate != null) {
                    cal = ContactUtils.parseDate(stats.startDate);
                } else {
                    cal = Calendar.getInstance();
                }
				new DatePickerDialog(getActivity(),
						new DateSetListener(eventField, stats),
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

	}
    //着信音
    protected final void bindSoundRow(View view, final ContactBook contact) {
        // The ringtone titles of all photos entries that have both a title and a URI are joined
        // with newlines, then trimmed. For example, a titled entry followed by an untitled one
        // gives "Title\n", which trims to "Title".
        StringBuilder sbSounds = new StringBuilder();
        //表示
        if(contact != null && contact.photos != null
                && !contact.photos.isEmpty()) {
            for (int i = 0;i < contact.photos.size();i++) {
                if (contact.photos.get(i) != null && !TextUtils.isEmpty(contact.photos.get(i).ringtoneTitle)
                        && !TextUtils.isEmpty(contact.photos.get(i).ringtoneUri)) {
                    sbSounds.append(contact.photos.get(i).ringtoneTitle);
                }
                if (i != (contact.photos.size() - 1)) {
                    sbSounds.append("\n");
                }
            }
        }
        String soundText = sbSounds.toString().trim();
        // When no title survives, the default sound name is shown and the text color is left as it
        // was.
        if (!TextUtils.isEmpty(soundText)) {
            soundView.setText(soundText);
            soundView.setTextColor(textColor);
        } else {
            soundView.setText(getString(R.string.defaultSoundName));
        }
        ImageButton soundButton = (ImageButton)view.findViewById(R.id.soundButton);
        ImageView removeSoundButton =
                (ImageView) view.findViewById(R.id.removeSound);
        TextView soundTitle = (TextView)view.findViewById(R.id.soundTitle);
        soundTitle.setTextColor(textColor);

        removeSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the sound clears the chosen URI, grays the default label, and nulls the
                // ringtone title and URI on every photos entry of this contact.
                ringtoneUri = null;
                soundView.setText(getString(R.string.defaultSoundName));
                soundView.setTextColor(ContextCompat.getColor(getActivity(), R.color.disableColor));
                if(contact != null && contact.photos != null
                        && !contact.photos.isEmpty()) {
                    for (int i = 0;i < contact.photos.size();i++) {
                        if (contact.photos.get(i) != null) {
                            contact.photos.get(i).ringtoneUri = null;
                            contact.photos.get(i).ringtoneTitle =null;
                        }
                    }

                }
            }
        });

        //キーボードフォーカス
        soundButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus opens the same type dialog as a click. The label is reset to the
                // first item to match the preselected index 0, so pressing OK without a tap picks
                // the ringtone type.
                if (hasFocus) {
                    String[] ringtoneStrings = {
                            getString(R.string.selectRingtone),
                            getString(R.string.selectAlarm),
                            getString(R.string.selectNotification),
                            getString(R.string.selectMusic)};
                    ringtoneTypeLabel = ringtoneStrings[0];
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_lock_idle_alarm)
                            .setSingleChoiceItems(ringtoneStrings, 0, new RingtoneChoiceListener(ringtoneStrings))
                            .setPositiveButton("OK", new RingtonePickListener(ringtoneStrings))
                            .setNegativeButton("Cancel", new NoOpClickListener())
                            .show();
                }
            }
        });
        //着信音選択ダイアログ
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a fresh item array. The same array goes to both listeners, so
                // their comparisons match the strings shown.
                String[] ringtoneStrings = {
                        getString(R.string.selectRingtone),
                        getString(R.string.selectAlarm),
                        getString(R.string.selectNotification),
                        getString(R.string.selectMusic)};
                ringtoneTypeLabel = ringtoneStrings[0];
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setSingleChoiceItems(ringtoneStrings,0, new RingtoneChoiceListener(ringtoneStrings))
                        .setPositiveButton("OK", new RingtonePickListener(ringtoneStrings))
                        .setNegativeButton("Cancel", new NoOpClickListener())
                        .show();
            }
        });

    }

	/**
	 * 会社入力行を追加する。
	 *
	 * @param li
	 * @param orgaLayout
	 * @param addOrgan
	 * @param entries
	 * @param stats
	 */
	protected final void addOrganiRow(final LayoutInflater li, final LinearLayout orgaLayout, final TextView addOrgan, final ArrayList<BaseContact> entries, final BaseContact stats) {

		// The organization entry is added to the list first. Unlike most builders, the row is
		// appended with addView without an index.
		entries.add(stats);
		// 会社入力行を追加し、フォーカスする

		final LinearLayout addOrganiLayout =
				(LinearLayout) li.inflate(R.layout.add_organi, null);
        ImageView removeOrganiButton =
                (ImageView) addOrganiLayout.findViewById(R.id.removeOrgani);
        final EditText editor1 =
                (EditText) addOrganiLayout.findViewById(R.id.company);
        editor1.setTextColor(textColor);
        final EditText editor2 =
                        (EditText) addOrganiLayout.findViewById(R.id.department);
        editor2.setTextColor(textColor);
        final EditText editor3 =
                (EditText) addOrganiLayout.findViewById(R.id.position);
        editor3.setTextColor(textColor);
        tintHint(editor1, textColor);
        tintHint(editor2, textColor);
        tintHint(editor3, textColor);

		final Spinner organiSpinner =
                (Spinner) addOrganiLayout.findViewById(R.id.organiSpinner);
        ContactUtils.setSpinnerTextColor(organiSpinner, textColor);

		if (stats != null) {
			// ContactUtils.isValidOrganization decides whether the entry holds data. Without data,
			// the first organization type is applied. With data, the type and the non-empty
			// company, department and title fields are restored.
			if (!ContactUtils.isValidOrganization(stats)) {
				organiSpinner.setSelection(0);
				stats.type =
						Integer.parseInt(orgValues.getString(0));
			} else {
				ArrayAdapter adapter =
						(ArrayAdapter) organiSpinner.getAdapter();

				// A custom type always rebuilds the adapter with the label appended and selected.
				if (stats.type == 0) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray orgs =
                            getResources().obtainTypedArray(R.array.editOrgEntries);
					for (int j = 0; j < orgs.length(); j++) {
						if (!TextUtils.isEmpty(orgs.getString(j)))
							newAdapter.add(orgs.getString(j));
					}
					newAdapter.add(stats.label == null ? ""
							: stats.label);
					organiSpinner.setAdapter(newAdapter);
					organiSpinner.setSelection(newAdapter.getCount() - 1);
					orgs.recycle();
				} else {
					organiSpinner
							.setSelection(adapter
									.getPosition(ContactUtils.getOrganizationTypeLabel(
											getActivity(),stats.type,stats.label)));
				}
				if (!TextUtils.isEmpty(stats.company)) {
					editor1.setText(stats.company);
				}
				if (!TextUtils.isEmpty(stats.department)) {
					editor2.setText(stats.department);
				}
				if (!TextUtils.isEmpty(stats.jobTitle)) {
					editor3.setText(stats.jobTitle);
				}
			}
		}

		organiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
                     // The organization mapping skips the isCustomLabel branch and, in the
                     // past-the-end case, sets the label only when an item is selected.
                     Spinner sp = (Spinner)parent;
                    if(parent != null && parent.getChildCount() > 0
                            && parent.getChildAt(0) != null
                            && parent.getChildAt(0) instanceof TextView) {
                        TextView tv = (TextView)parent.getChildAt(0);
                        tv.setTextColor(textColor);
                    }
                    if (orgValues == null) {
                        return;
                    }
                    String value = null;
                    if (orgValues != null
                            && orgValues.length() > sp
                            .getSelectedItemPosition()) {
			    value =
				    orgValues.getString(sp
							.getSelectedItemPosition());
				}
				if (value == null) { // custom
					stats.type = 0;
				        if (sp.getSelectedItem() != null) {
					    stats.label = sp.getSelectedItem().toString();
				    }
					return;
				}
				if ("0".equals(value)) { // custom
					showCustomLabelDialog(li, organiSpinner,
							R.array.editOrgEntries);
				} else {
					stats.type = Integer.parseInt(value);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		View.OnClickListener onOrganiClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Both branches detach the row and drop the entry from the list. Removing the
				// first row keeps its type and label but clears the three text fields.
				if (addOrganiLayout.equals(orgaLayout.getChildAt(0))) {
					editor1.setText("");
					editor2.setText("");
					editor3.setText("");
                    orgaLayout.removeView(addOrganiLayout);
					stats.company = null;
					stats.department = null;
					stats.jobTitle = null;
					addOrgan.setVisibility(View.VISIBLE);
					entries.remove(stats);
				} else {
					addOrgan.setVisibility(View.VISIBLE);
					stats.company = null;
					stats.department = null;
					stats.jobTitle = null;
					stats.label = null;
					stats.type = 0;
					orgaLayout.removeView(addOrganiLayout);
					entries.remove(stats);
				}
			}
		};

        removeOrganiButton.setOnClickListener(onOrganiClickListener);

		editor1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Each of the three fields toggles the add link by itself, whatever the row's
				// position. Emptying any one field hides the link even if the others still hold
				// text.
				String value = editor1.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.company = null;
					addOrgan.setVisibility(View.GONE);
				} else {
					stats.company = value;
					addOrgan.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		editor2.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String value = editor2.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.department = null;
					addOrgan.setVisibility(View.GONE);
				} else {
					stats.department = value;
					addOrgan.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		editor3.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String value = editor3.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.jobTitle = null;
					addOrgan.setVisibility(View.GONE);
				} else {
					stats.jobTitle = value;
					addOrgan.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		orgaLayout.addView(addOrganiLayout);
		//キーボードフォーカス
		focusWithKeyboard(editor1);
		editor1.requestFocus();
	}

	/**
	 * グループ入力行を追加する。
	 *
	 * @param li
	 * @param groupLayout
	 * @param addGroup
	 * @param contact
	 * @param openDialog
	 *            初回から開いとくかどうか
	 */
	protected final void addGroupRow(final LayoutInflater li,final LinearLayout groupLayout,final TextView addGroup, final ContactBook contact, boolean openDialog) {
		// A single row summarizes every group of the contact as comma-separated titles. For
		// example, titles Family and Work show as "Family,Work".
		final LinearLayout addGroupLayout = (LinearLayout) li.inflate(R.layout.add_group, null);
        ImageView removeGroupButton =
                (ImageView) addGroupLayout.findViewById(R.id.removeGroup);
        final TextView txtGroup =
                (TextView) addGroupLayout.findViewById(R.id.group);
        txtGroup.setTextColor(textColor);

        StringBuilder sb = new StringBuilder();

        ArrayList<GroupEntry> groupEntries =
                (contact != null ? contact.groups : null);
		if (groupEntries != null && groupEntries.size() > 0) {
			for (int j = 0; j < groupEntries.size(); j++) {
				sb.append(groupEntries.get(j).title);
                if (j != groupEntries.size() - 1) {
                    sb.append(",");
                }
			}
			txtGroup.setText(sb.toString());
		}

        // Removing the row empties contact.groups, so the contact is saved with no groups.
        removeGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                addGroup.setVisibility(View.VISIBLE);
				txtGroup.setText("");
                if (contact != null && contact.groups != null) {
                    contact.groups.clear();
                }
                groupLayout.removeView(addGroupLayout);
			}
		});
		txtGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showGroupDialog(txtGroup, groupLayout, addGroup, addGroupLayout, contact);
			}
		});

		groupLayout.addView(addGroupLayout, groupLayout.getChildCount());
		txtGroup.requestFocus();


        // When openDialog is true, the selection dialog opens right after the row is added.
        if (openDialog) {
            showGroupDialog(txtGroup, groupLayout, addGroup, addGroupLayout, contact);
        }
	}

	/**
	 * Shows a checklist of the groups available for the account currently shown in the account
	 * views, and writes the checked ones back to contact.groups. No dialog appears if the account
	 * settings hold no group data.
	 */
	private void showGroupDialog(final TextView txtGroup, final LinearLayout groupLayout, final TextView addGroup, final LinearLayout addGroupLayout, final ContactBook contact) {
		// Only the keys (group ids) are looked up; the dataId values stored here are never read in
		// this method.
		Map<Long, Integer> groupfilter = new HashMap<Long, Integer>();
        ArrayList<GroupEntry> groupEntries =
                (contact != null ? contact.groups : null);
        if (groupEntries != null && groupEntries.size() > 0) {
			for (int j = 0; j < groupEntries.size(); j++) {
				groupfilter.put(groupEntries.get(j).groupId,
						groupEntries.get(j).dataId);
			}
		}
		// The account type is read from the text of accountTitleView and the name from
		// accountNameView. Empty text becomes null before the settings lookup.
		String accountType = (accountTitleView != null && !TextUtils.isEmpty(accountTitleView.getText()) ? accountTitleView.getText().toString() : null);
		String accountName = (accountNameView != null && !TextUtils.isEmpty(accountNameView.getText()) ? accountNameView.getText().toString() : null);
		Map<String, Object> settings = ContactUtils.getAccountSettings(getActivity(), accountType,accountName);

		if (settings != null
				&& (List) settings.get("DATA") != null
				&& ((List) settings.get("DATA")).size() > 0) {
			// The "DATA" list of the account settings is turned into group ids and then into
			// GroupEntry objects by ContactUtils.
			final List<GroupEntry> glist = ContactUtils.toGroupEntries(ContactsApplication.getInstance(),
					ContactUtils.extractGroupIds((List) settings.get("DATA")));
			ArrayList<GroupEntry> exists = new ArrayList<GroupEntry>();
			// Groups the contact already belongs to are collected. The group whose systemId is
			// "Contacts" is locked and always checked.
			for (int j = 0; j < glist.size(); j++) {
				if (groupfilter.containsKey(glist.get(j).groupId)) {
					exists.add(glist.get(j));
				}
				if ("Contacts".equals(glist.get(j).systemId)) {
					glist.get(j).locked = true;
					glist.get(j).checked = true;
				}
			}
			// Everything in exists already matched the filter, so this pass marks each of those
			// groups as checked.
			for (int j = 0; j < exists.size(); j++) {
				if (groupfilter.containsKey(exists.get(j).groupId)) {
					exists.get(j).checked = true;
				}
			}
			// グループの表示
			final GroupListAdapter adapter =
					new GroupListAdapter(getActivity(), glist);
			LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View groupSelectLayout =
                    inflater.inflate(R.layout.group_select, null);
			ListView groupListView =
					(ListView) groupSelectLayout.findViewById(R.id.list);
			groupListView.setAdapter(adapter);
			groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// A tap flips both the model flag and the checkbox. Disabled
							// checkboxes are left unchanged.
							CheckBox checkBox = (CheckBox) view.findViewById(R.id.groupCheckBox);
							if (checkBox.isEnabled()) {
								adapter.getGroup(position).checked = !checkBox.isChecked();
								checkBox.setChecked(!checkBox.isChecked());
							}
						}
					});
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle("")
                    .setView(groupSelectLayout)
                    .setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The checked flags are read from adapter.groups by index, and
									// the title and entry are taken from glist at the same index.
									// contact.groups is replaced by the selection, even when it is
									// empty.
									List<GroupEntry> grps = adapter.groups;
                                    ArrayList<GroupEntry> selected = new ArrayList<>();
                                    StringBuilder sbGroup = new StringBuilder();
									if (grps != null) {
										for (int i = 0; i < grps.size(); i++) {
											if (grps.get(i).checked) {
												sbGroup.append(glist.get(i).title).append(",");
												selected.add(glist.get(i));
											}
										}
									}
									contact.groups = selected;
									String groupText = sbGroup.toString();
									// The titles are joined with a trailing comma, and the last
									// comma is removed. For example, "A,B," becomes "A,B".
									if (TextUtils.isEmpty(groupText)) {
										groupText = null;
									} else if (groupText.lastIndexOf(",") == groupText.length() - 1) {
										groupText = groupText.substring(0, groupText.length() - 1);
									}
                                    // An empty selection removes the row and brings back the add
                                    // link. Otherwise the row shows the new titles.
                                    if (TextUtils.isEmpty(groupText)) {
										addGroup.setVisibility(View.VISIBLE);
                                        groupLayout.removeView(addGroupLayout);
                                    } else {
										txtGroup.setText(groupText);
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel keeps the existing selection. The row is removed only
									// if it never had any text.
									if (TextUtils.isEmpty(txtGroup.getText())) {
										addGroup.setVisibility(View.VISIBLE);
										groupLayout.removeView(addGroupLayout);
									}
								}
							}).show();
		}
	}

	/**
	 * 住所入力行を追加する。
	 *
	 * @param li
	 * @param addressLayout
	 * @param addAddress
	 * @param entries
	 * @param stats
	 */
	protected final void addAddressRow(final LayoutInflater li,
								 final LinearLayout addressLayout,
								 final TextView addAddress,
								 final ArrayList<AddressEntry> entries,
								 final AddressEntry stats) {
		// 住所入力行を追加し、フォーカスする
		entries.add(stats);

		// One row holds six address parts, each mirrored into its own field of the entry.
		final LinearLayout addAddressLayout =
                (LinearLayout) li.inflate(R.layout.add_address, null);
		ImageView removeAddressButton = (ImageView) addAddressLayout.findViewById(R.id.removeAddress);
		final EditText editor1 = (EditText) addAddressLayout.findViewById(R.id.postCode);
        editor1.setTextColor(textColor);
		final EditText editor2 = (EditText) addAddressLayout.findViewById(R.id.country);
        editor2.setTextColor(textColor);
		final EditText editor3 = (EditText) addAddressLayout.findViewById(R.id.region);
        editor3.setTextColor(textColor);
		final EditText editor4 = (EditText) addAddressLayout.findViewById(R.id.city);
        editor4.setTextColor(textColor);
		final EditText editor5 = (EditText) addAddressLayout.findViewById(R.id.street);
        editor5.setTextColor(textColor);
		final EditText editor6 = (EditText) addAddressLayout.findViewById(R.id.neighborhood);
        editor6.setTextColor(textColor);
        tintHint(editor1, textColor);
        tintHint(editor2, textColor);
        tintHint(editor3, textColor);
        tintHint(editor4, textColor);
        tintHint(editor5, textColor);
        tintHint(editor6, textColor);
        final Spinner addressSpinner =
                (Spinner) addAddressLayout.findViewById(R.id.addressSpinner);
        ContactUtils.setSpinnerTextColor(addressSpinner, textColor);
		if (stats != null) {
			// ContactUtils.isValidAddress decides whether the entry holds data. Without data, the
			// first address type is applied. With data, the type and the non-empty parts are
			// restored.
			if (!ContactUtils.isValidAddress(stats)) {
				addressSpinner.setSelection(0);
				stats.type =
						Integer.parseInt(addressValues.getString(0));
			} else {
				ArrayAdapter adapter =
						(ArrayAdapter) addressSpinner.getAdapter();
				if (stats.type == 0) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray addresss =
                            getResources().obtainTypedArray(R.array.editAddressEntries);
					for (int j = 0; j < addresss.length(); j++) {
						if (!TextUtils.isEmpty(addresss.getString(j)))
							newAdapter.add(addresss.getString(j));
					}
					newAdapter.add(stats.label == null ? ""
							: stats.label);
					addressSpinner.setAdapter(newAdapter);
					addressSpinner.setSelection(newAdapter.getCount() - 1);
					addresss.recycle();
				} else {
					addressSpinner
							.setSelection(adapter
									.getPosition(ContactUtils.getAddressTypeLabel(
											getActivity(),stats.type,stats.label)));
				}
				if (!TextUtils.isEmpty(stats.postcode)) {
					editor1.setText(stats.postcode);
				}
				if (!TextUtils.isEmpty(stats.country)) {
					editor2.setText(stats.country);
				}
				if (!TextUtils.isEmpty(stats.region)) {
					editor3.setText(stats.region);
				}
				if (!TextUtils.isEmpty(stats.city)) {
					editor4.setText(stats.city);
				}
				if (!TextUtils.isEmpty(stats.street)) {
					editor5.setText(stats.street);
				}
				// The neighborhood field is shown only for a restored entry that has a
				// neighborhood. Otherwise it is hidden.
				if (!TextUtils.isEmpty(stats.neighborhood)) {
					editor6.setVisibility(View.VISIBLE);
					editor6.setText(stats.neighborhood);
				} else {
					editor6.setVisibility(View.GONE);
				}
			}
		}
		addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
                // The address mapping follows the event spinner: "0" opens the dialog and any
                // other value becomes the type.
                Spinner sp = (Spinner)parent;
                if(parent != null && parent.getChildCount() > 0
                        && parent.getChildAt(0) != null
                        && parent.getChildAt(0) instanceof TextView) {
                    TextView tv = (TextView)parent.getChildAt(0);
                    tv.setTextColor(textColor);
                }
                if (addressValues == null) {
                    return;
                }
                String value = null;
                if (addressValues != null
                        && addressValues.length() > sp
                        .getSelectedItemPosition()) {
                    value =
                            addressValues.getString(sp
                                    .getSelectedItemPosition());
                }
                if (value == null) { // custom
                    stats.type = 0;
                    stats.label = sp.getSelectedItem().toString();
                    return;
                }
                if ("0".equals(value)) { // custom
                    showCustomLabelDialog(li, addressSpinner,
                            R.array.editAddressEntries);
                } else {
                    stats.type = Integer.parseInt(value);
                }
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		editor1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Each of the six watchers toggles the add link on its own field, whatever the
				// row's position. Emptying one part hides the link even if other parts hold text.
				String enValue = editor1.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.postcode = null;
                        addAddress.setVisibility(View.GONE);
				} else {
					stats.postcode = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		editor2.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String enValue = editor2.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.country = null;
                        addAddress.setVisibility(View.GONE);
				} else {
					stats.country = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		editor3.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String enValue = editor3.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.region = null;
					addAddress.setVisibility(View.GONE);
				} else {
					stats.region = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		editor4.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String enValue = editor4.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.city = null;
					addAddress.setVisibility(View.GONE);
				} else {
					stats.city = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		editor5.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String enValue = editor5.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.street = null;
					addAddress.setVisibility(View.GONE);
				} else {
					stats.street = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		editor6.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String enValue = editor6.getText().toString();
				if (TextUtils.isEmpty(enValue)) {
					stats.neighborhood = null;
					addAddress.setVisibility(View.GONE);
				} else {
					stats.neighborhood = enValue;
					addAddress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		removeAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Both branches detach the row and drop the entry. Removing the first row keeps
				// its type and label.
				if (addAddressLayout.equals(addressLayout.getChildAt(0))) {
					editor1.setText("");
					editor2.setText("");
					editor3.setText("");
					editor4.setText("");
					editor5.setText("");
					editor6.setText("");
                    addressLayout.removeView(addAddressLayout);
					stats.postcode = null;
					stats.country = null;
					stats.region = null;
					stats.city = null;
					stats.street = null;
					stats.neighborhood = null;
                        addAddress.setVisibility(View.VISIBLE);
					entries.remove(stats);
				} else {
					addAddress.setVisibility(View.VISIBLE);
					addressLayout.removeView(addAddressLayout);
					stats.postcode = null;
					stats.country = null;
					stats.region = null;
					stats.city = null;
					stats.street = null;
					stats.neighborhood = null;
					stats.type = 0;
					stats.label = null;
					entries.remove(stats);
				}
			}
		});

		addressLayout.addView(addAddressLayout, addressLayout.getChildCount());
        // With a Japanese locale, focus and the keyboard go to the postcode field. Otherwise they
        // go to the street field.
        if (ContactsApplication.getInstance() != null
                && ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
			focusWithKeyboard(editor1);
			editor1.requestFocus();
		} else {
			focusWithKeyboard(editor5);
			editor5.requestFocus();
		}

	}

	/**
	 * WEBページ入力行を追加する。
	 *
	 * @param li
	 * @param websiteLayout
	 * @param addWebsite
	 * @param entries
	 * @param stats
	 */
	protected final void addWebsiteRow(final LayoutInflater li,
								 final LinearLayout websiteLayout,
								 final TextView addWebsite,
								 final ArrayList<AddressInfo> entries,
								 final AddressInfo stats) {
		// Webページ入力行を追加し、フォーカスする
		entries.add(stats);
		// A single URL field per row. The flow matches the phone row, keyed on url.
		final LinearLayout addWebsiteLayout =
                (LinearLayout) li.inflate(R.layout.add_website, null);
        ImageView removeWebsiteButton =
                (ImageView) addWebsiteLayout.findViewById(R.id.removeWebsite);
        final EditText editor1 =
                (EditText) addWebsiteLayout.findViewById(R.id.website);
        editor1.setTextColor(textColor);
        tintHint(editor1, textColor);
        final Spinner websiteSpinner =
                (Spinner) addWebsiteLayout.findViewById(R.id.websiteSpinner);
        ContactUtils.setSpinnerTextColor(websiteSpinner, textColor);
		if (stats != null) {
			// A URL-less entry gets the first website type. A custom type always rebuilds the
			// adapter with the label appended and selected.
			if (TextUtils.isEmpty(stats.url)) {
				websiteSpinner.setSelection(0);
				stats.type =
						Integer.parseInt(websiteValues.getString(0));
			} else {
				ArrayAdapter adapter =
						(ArrayAdapter) websiteSpinner.getAdapter();
				if (stats.type == 0) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray webSites =
                            getResources().obtainTypedArray(R.array.editWebSiteEntries);
					for (int j = 0; j < webSites.length(); j++) {
						if (!TextUtils.isEmpty(webSites.getString(j)))
							newAdapter.add(webSites.getString(j));
					}
					newAdapter.add(stats.label == null ? ""
							: stats.label);
					websiteSpinner.setAdapter(newAdapter);
					websiteSpinner.setSelection(newAdapter.getCount() - 1);
					webSites.recycle();
				} else {
					websiteSpinner.setSelection(adapter
							.getPosition(ContactUtils.getWebsiteTypeLabel(
									getActivity(),stats.type,stats.label)));
				}
				editor1.setText(stats.url);
			}
		}

		websiteSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
                        // The website mapping follows the event spinner: "0" opens the dialog and
                        // any other value becomes the type.
                        Spinner sp = (Spinner)parent;
                        if(parent != null && parent.getChildCount() > 0
                                && parent.getChildAt(0) != null
                                && parent.getChildAt(0) instanceof TextView) {
                            TextView tv = (TextView)parent.getChildAt(0);
                            tv.setTextColor(textColor);
                        }
                        if (websiteValues == null) {
                            return;
                        }
                        String value = null;
                        if (websiteValues != null
                                && websiteValues.length() > sp
                                .getSelectedItemPosition()) {
                            value =
                                    websiteValues.getString(sp
                                            .getSelectedItemPosition());
						}
						if (value == null) { // custom
							stats.type = 0;
							stats.label =
									sp.getSelectedItem().toString();
							return;
						}
						if ("0".equals(value)) { // custom
                            showCustomLabelDialog(li, websiteSpinner,
                                    R.array.editWebSiteEntries);
                        } else {
                            stats.type =
                                    Integer.parseInt(value);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		editor1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The URL is mirrored into the entry, with empty text stored as null. Only the
				// last row toggles the add link.
				String value = editor1.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.url = null;
					if (addWebsiteLayout
							.equals(websiteLayout.getChildAt(websiteLayout
									.getChildCount() - 1)))
						addWebsite.setVisibility(View.GONE);
				} else {
					stats.url = value;
					if (addWebsiteLayout
							.equals(websiteLayout.getChildAt(websiteLayout
									.getChildCount() - 1)))
						addWebsite.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		removeWebsiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches detach the row and drop the entry from the list. Removing the
				// first row keeps its type and label.
				if (addWebsiteLayout.equals(websiteLayout.getChildAt(0))) {
					editor1.setText("");
					websiteLayout.removeView(addWebsiteLayout);
					stats.url = null;
					addWebsite.setVisibility(View.VISIBLE);
					entries.remove(stats);
				} else {
					addWebsite.setVisibility(View.VISIBLE);
					stats.url = null;
					stats.label = null;
					stats.type = 0;
					websiteLayout.removeView(addWebsiteLayout);
					entries.remove(stats);
				}
			}
		});

		websiteLayout.addView(addWebsiteLayout, websiteLayout.getChildCount());
		//キーボードフォーカス
		focusWithKeyboard(editor1);
		editor1.requestFocus();
	}

	/**
	 * IM入力行を追加する。
	 *
	 * @param li
	 * @param imLayout
	 * @param addIm
	 * @param entries
	 * @param stats
	 */
	protected final void addImRow(final LayoutInflater li, final LinearLayout imLayout, final TextView addIm, final ArrayList<ImEntry> entries, final ImEntry stats) {
		// IM入力行を追加し、フォーカスする
		entries.add(stats);
		// IM rows use protocol in place of type. -1, the contacts provider's custom-protocol
		// value, plays the role that 0 plays in the other rows.
		final LinearLayout addImLayout =
				(LinearLayout) li.inflate(R.layout.add_im, null);
        ImageView removeImButton =
                (ImageView) addImLayout.findViewById(R.id.removeIm);
        final EditText editor1 =
                (EditText) addImLayout.findViewById(R.id.im);
        editor1.setTextColor(textColor);
        tintHint(editor1, textColor);
        final Spinner imSpinner =
                (Spinner) addImLayout.findViewById(R.id.imSpinner);
        ContactUtils.setSpinnerTextColor(imSpinner, textColor);
		if (stats != null) {
			if (TextUtils.isEmpty(stats.data)) {
				imSpinner.setSelection(0);
				stats.protocol =
						Integer.parseInt(imValues.getString(0));
			} else {
				ArrayAdapter adapter = (ArrayAdapter) imSpinner.getAdapter();
				// A custom protocol always rebuilds the adapter with customProtocol appended and
				// selected. Otherwise the label from ContactUtils.getImProtocolLabel is selected.
				if (stats.protocol == -1) {
					ArrayAdapter newAdapter =
							new ArrayAdapter(getActivity(),
									android.R.layout.simple_spinner_item);
					newAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					TypedArray ims =
                            getResources().obtainTypedArray(R.array.editIMEntries);
					for (int j = 0; j < ims.length(); j++) {
						if (!TextUtils.isEmpty(ims.getString(j)))
							newAdapter.add(ims.getString(j));
					}
					newAdapter.add(stats.customProtocol == null ? ""
							: stats.customProtocol);
					imSpinner.setAdapter(newAdapter);
					imSpinner.setSelection(newAdapter.getCount() - 1);
					ims.recycle();
				} else {
					imSpinner.setSelection(adapter
							.getPosition(ContactUtils.getImProtocolLabel(stats.protocol,stats.customProtocol)));
				}
				editor1.setText(stats.data);
			}
		}

		imSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Spinner sp = (Spinner)parent;
                        if(parent != null && parent.getChildCount() > 0
                                && parent.getChildAt(0) != null
                                && parent.getChildAt(0) instanceof TextView) {
                            TextView tv = (TextView)parent.getChildAt(0);
                            tv.setTextColor(textColor);
                        }
                        if (imValues == null) {
                            return;
                        }
                        String value = null;
                        if (imValues != null
                                && imValues.length() > sp
                                .getSelectedItemPosition()) {
                            value =
                                    imValues.getString(sp
                                            .getSelectedItemPosition());
						}
						// A past-the-end position stores protocol -1 with the item text. The value
						// "-1" opens the dialog for a new label. Any other value becomes the
						// protocol number.
						if (value == null) { // custom
							stats.protocol = -1;
							stats.customProtocol = sp.getSelectedItem().toString();
							return;
						}
						if ("-1".equals(value)) { // custom
                            showCustomLabelDialog(li, imSpinner,
                                    R.array.editIMEntries);
                        } else {
							stats.protocol = Integer.parseInt(value);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		editor1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The handle is mirrored into data, with empty text stored as null. Only the last
				// row toggles the add link.
				String value = editor1.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.data = null;
					if (addImLayout
							.equals(imLayout.getChildAt(imLayout
									.getChildCount() - 1)))
						addIm.setVisibility(View.GONE);
				} else {
					stats.data = value;
					if (addImLayout.equals(imLayout.getChildAt(imLayout
							.getChildCount() - 1)))
						addIm.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		removeImButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches detach the row and drop the entry from the list. Removing the
				// first row keeps its protocol settings.
				if (addImLayout.equals(imLayout.getChildAt(0))) {
					editor1.setText("");
					stats.data = null;
					imLayout.removeView(addImLayout);
					addIm.setVisibility(View.VISIBLE);
					entries.remove(stats);
				} else {
					addIm.setVisibility(View.VISIBLE);
					stats.data = null;
					stats.protocol = 0;
					stats.customProtocol = null;
					imLayout.removeView(addImLayout);
					entries.remove(stats);
				}
			}
		});

		imLayout.addView(addImLayout, imLayout.getChildCount());
		//キーボードフォーカス
		focusWithKeyboard(editor1);
		editor1.requestFocus();
	}


    /**
	 * メモを追加する。
	 *
	 * @param li
	 * @param memoLayout
	 * @param addMemo
	 * @param contact
	 */
	protected final void addMemoRow(final LayoutInflater li,
			final LinearLayout memoLayout, final TextView addMemo,
			final ContactBook contact) {
		// The memo is a single row backed by contact.notes, a list of Recipient objects whose
		// first text is shown. contact is read without a null check, so it must be set.
		final LinearLayout addMemoLayout =
                (LinearLayout) li.inflate(R.layout.add_memo, null);
        ImageView removeMemoButton =
                (ImageView) addMemoLayout.findViewById(R.id.removeMemo);
        final EditText editor1 =
                (EditText) addMemoLayout.findViewById(R.id.memo);
        editor1.setTextColor(textColor);
        tintHint(editor1, textColor);
        if ((contact.notes != null)
                        && !contact.notes.isEmpty() && !TextUtils.isEmpty(contact.notes.get(0).text)) {
			editor1.setText(contact.notes.get(0).text);
		}
        editor1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit replaces contact.notes with a new one-element list holding the whole
				// text, so only one note is ever kept. Empty text sets the list to null.
				String value = editor1.getText().toString();
				if (TextUtils.isEmpty(value)) {
                    contact.notes = null;
				} else {
                    ArrayList<Recipient> recipients = new ArrayList<>();
					Recipient recipient = new Recipient();
                    recipient.text = value;
                    recipients.add(recipient);
                    contact.notes = recipients;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
        removeMemoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button acts only when the memo row is the first child of its container. It
				// then clears the text and the notes, removes the row and shows the add link
				// again.
				if (addMemoLayout.equals(memoLayout.getChildAt(0))) {
					editor1.setText("");
					memoLayout.removeView(addMemoLayout);
                    contact.notes = null;
                    addMemo.setVisibility(View.VISIBLE);
				}
			}
		});
		memoLayout.addView(addMemoLayout, memoLayout.getChildCount());
		//キーボードフォーカス
		focusWithKeyboard(editor1);
		editor1.requestFocus();
	}

	/**
	 * ニックネームを追加する。
	 *
	 * @param li
	 * @param nicknameLayout
	 * @param addNickname
	 * @param entries
	 * @param stats
	 */
	protected final void addNicknameRow(final LayoutInflater li,
			final LinearLayout nicknameLayout, final TextView addNickname,
			final ArrayList<Note>entries, final Note stats) {
		// 入力行を追加し、フォーカスする
		entries.add(stats);
		// A single name field per row, mirrored into stats.name.
		final LinearLayout addNicknameLayout =
				(LinearLayout) li.inflate(R.layout.add_nickname, null);
        ImageView removeNicknameButton =
                (ImageView) addNicknameLayout.findViewById(R.id.removeNickname);
        final EditText editor1 =
				(EditText) addNicknameLayout.findViewById(R.id.nickname);
        editor1.setTextColor(textColor);
        tintHint(editor1, textColor);
        if (stats != null && !TextUtils.isEmpty(stats.name)) {
			editor1.setText(stats.name);
		}
		editor1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text stores null. Only the last row shows or hides the add link.
				String value = editor1.getText().toString();
				if (TextUtils.isEmpty(value)) {
					stats.name = null;
					if (addNicknameLayout
							.equals(nicknameLayout.getChildAt(nicknameLayout
									.getChildCount() - 1))) {
						addNickname.setVisibility(View.GONE);
					}
				} else {
					stats.name = value;
					if (addNicknameLayout
							.equals(nicknameLayout.getChildAt(nicknameLayout
									.getChildCount() - 1))) {
						addNickname.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		removeNicknameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches detach the row and drop the entry from the list.
				if (addNicknameLayout.equals(nicknameLayout.getChildAt(0))) {
					editor1.setText("");
					nicknameLayout.removeView(addNicknameLayout);
					stats.name = null;
					addNickname.setVisibility(View.VISIBLE);
					entries.remove(stats);
				} else {
					addNickname.setVisibility(View.VISIBLE);
					stats.name = null;
					nicknameLayout.removeView(addNicknameLayout);
					entries.remove(stats);
				}
			}
		});
		nicknameLayout.addView(addNicknameLayout,
				nicknameLayout.getChildCount());
		//キーボードフォーカス
		focusWithKeyboard(editor1);
		editor1.requestFocus();
	}

	/**
	 * 写真ImageViewにタップイベントを追加する。 画像の設定ダイアログを表示する。
	 *
	 * @param target
	 */
	protected final void setupPhotoClick(final ImageView target) {
		// The dialog offers three items in a fixed order. Index 0 starts request 7 and index 1
		// starts request 2; onActivityResult hands both results to cropImage.
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                CharSequence[] items =
                        {getString(R.string.takePicture),
                                getString(R.string.selectPhoto),
                                getString(R.string.deletePhotoTitle) };

				AlertDialog.Builder builder =
						new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.selectDialogMess));

				// switch文を使用してリスト押下時の動作を追加
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
                            launchImageIntent(7);
							break;
						case 1:
                            launchImageIntent(2);
							break;
						case 2:
							// 写真削除
							photoBytes =  null;
							photoChanged = true;
							target.setImageResource(R.drawable.profile_man5);
							target.setBackgroundColor(defaultColor);
							break;
						}
					}
				});
				// ダイアログ生成＆表示
				builder.create().show();

			}	
		});
	}

	/**
	 * カスタムラベルを新規追加するダイアログを表示する。
	 *
	 * @param li
	 * @param sp
	 *            ラベルを追加するスピナー
	 * @param arrayId
	 *            ラベル一覧の配列リソースID
	 */
	public final void showCustomLabelDialog(LayoutInflater li, final Spinner sp,final int arrayId) {

		// The input field from the layout is prepared by ContactUtils.setupCustomLabelInput before
		// the dialog is shown.
		final View view =
                li.inflate(
                R.layout.input_custom, null);
		
		final EditText customText =
				(EditText) view.findViewById(R.id.customEdittext);
		
		ContactUtils.setupCustomLabelInput(getActivity(), customText);

		// ダイアログを生成
		final AlertDialog.Builder dialog =
				new AlertDialog.Builder(getActivity());

		// タイトル設定
		dialog.setTitle(getString(R.string.addTitle, getString(R.string.newLabelTitle)));
		dialog.setView(view).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// OK rebuilds the spinner from the non-empty strings of arrayId, adds the
						// typed text last and selects it. That selection sits past the end of the
						// value array, so the row's listener stores it as a custom label. For
						// example, with five values the new label lands at index 5.
						String input = "";
						if (customText.getText() != null) {
							input = customText.getText().toString();
						}
						ArrayAdapter adapter =
								new ArrayAdapter(getActivity(),
										android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(
								android.R.layout.simple_spinner_dropdown_item);
						TypedArray addresss =
								getResources().obtainTypedArray(arrayId);
						for (int j = 0; j < addresss.length(); j++) {
							if (!TextUtils.isEmpty(addresss.getString(j)))
								adapter.add(addresss.getString(j));
						}
						adapter.add(input == null ? "" : input);
						sp.setAdapter(adapter);
						sp.setSelection(adapter.getCount() - 1);
						addresss.recycle();
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					// Cancel leaves the spinner on the item that opened the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		dialog.create().show();

		// Focus goes to the label field once the dialog is shown.
		customText.requestFocus();
	}

	/**
	 * 指定ビューがフォーカスされた際にソフトキーボードを表示する設定を行う。
	 *
	 * @param editText
	 *            フォーカスさせたいビュー
	 */
	private void focusWithKeyboard(final EditText editText) {
		// This replaces any focus listener already on the view. The keyboard request is posted so
		// it runs after the focus change finishes. It is skipped when focus was lost or the
		// fragment has no activity.
		editText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, final boolean hasFocus) {
						editText.post(new Runnable() {
							@Override
							public void run() {
								Activity activity = getActivity();
								if (hasFocus && activity != null) {
									InputMethodManager imm =
											(InputMethodManager) activity
													.getSystemService(Activity.INPUT_METHOD_SERVICE);
									imm.showSoftInput(editText, 0);
								}
							}
						});
					}
				});
	}

	/**
	 * 名前入力欄の文字サイズ・文字色を設定する。
	 *
	 * @param text
	 */
	private void styleField(EditText text) {
		// Null fields are ignored, so the name fields of the other locale can be passed in safely.
		if (text != null) {
			text.setTextSize(fontSize);
			text.setTextColor(textColor);
			tintHint(text, textColor);
		}
	}

	/**
	 * 名前入力欄にフォーカスする。
	 */
	protected final void requestNameFocus() {
		// A Japanese locale focuses the family-name field. Otherwise the given-name field is
		// focused.
		if (ContactsApplication.getInstance() != null
				&& ContactUtils.isJapaneseLocale(ContactsApplication.getInstance().locale)) {
			familyNameField.requestFocus();
			return;
		}
		givenNameField.requestFocus();
	}

    /**
     * 誕生日parse
     * @param birthday
     * @return Calendar
     */
    private static Calendar parseBirthday(String birthday) {
        int[] birthdayArray = null;
        try {
            if (birthday != null) {
                // The value is split on "-" and each part parsed as an int. A null input or a
                // failed parse is logged and leaves the array incomplete.
                String[] dateTimeArray = birthday.split("-");
                birthdayArray = new int[dateTimeArray.length];
                for (int i=0; i<dateTimeArray.length; i++) {
                    birthdayArray[i] = Integer.parseInt(dateTimeArray[i]);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // At least three parts are needed. The month is made zero-based for Calendar, so a month
        // part of "04" becomes index 3. Fewer parts return null.
        if (birthdayArray != null && birthdayArray.length >= 3) {
            Calendar c = null;
            try {
                c = Calendar.getInstance();

                //Calendarにて数値設定。1月はCalendar.JANUARYなど用意されている
                c.set(birthdayArray[0], birthdayArray[1] - 1, birthdayArray[2]);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return c;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // The value arrays are recycled after the superclass runs and must not be read afterwards.
        // Clearing the view and model fields lets the views and entries be collected.
        super.onDestroy();
        if (phoneNumberValues != null) {
            phoneNumberValues.recycle();
        }
        if (emailValues != null) {
            emailValues.recycle();
        }
        if (eventValues != null) {
            eventValues.recycle();
        }
        if (orgValues != null) {
            orgValues.recycle();
        }
        if (addressValues != null) {
            addressValues.recycle();
        }
        if (websiteValues != null) {
            websiteValues.recycle();
        }
        if (imValues != null) {
            imValues.recycle();
        }
        prefs = null;
        rootView = null;
        textColor = 0;
        defaultColor = 0;
        photoView = null;
        contact = null;
        phoneEntries = null;
        emailEntries = null;
        orgEntries = null;
        nicknameEntries = null;
        addressEntries = null;
        eventEntries = null;
        websiteEntries = null;
        imEntries = null;
        photoEntries = null;
        photoBytes = null;
        saveButton = null;
        starButton = null;
        familyNameField = null;
        givenNameField = null;
        furiganaFamilyField = null;
        furiganaGivenField = null;
        middleNameField = null;
        addPhoneView = null;
        addEmailView = null;
        addEventView = null;
        addOrganiView = null;
        addGroupView = null;
        addAddressView = null;
        addWebsiteView = null;
        addImView = null;
        addMemoView = null;
        addNicknameView = null;
        accountLayout = null;
        accountTitleView = null;
        accountNameView = null;
        accountImageView = null;
        ringtoneUri = null;
        soundView = null;
        ringtoneTypeLabel = null;
        accounts = null;
        fontSize = 0;
        photoChanged = false;
        lastClickTime = 0;
        accountType = null;
        accountName = null;
        defaultPhotoDrawable = null;
    }
    /*
     * テーマ切り替え
     */
    private static void tintHint(EditText editText, int textColor) {
        // Only theme "2" tints hints and underlines. The background drawable is mutated first so
        // the color filter does not spread to other fields that share the same drawable state.
        if (!"2".equals(ContactsApplication.getInstance().getThemeType())) {
            return;
        }
        if (editText != null) {
            editText.setHintTextColor(textColor);
            Drawable background = editText.getBackground();
            background.mutate().setColorFilter(textColor,
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Googleアカウント未選択の確認ダイアログを表示する。
     */
    final void showNoGoogleAccountMessage() {
        // Warning dialog about no Google account being chosen. OK hands the checkbox to
        // NoGoogleMessageListener, and Cancel brings back the default account.
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.checkbox_text, null);
        ((TextView) view.findViewById(R.id.text))
                .setText(getString(R.string.noSelectGoogleAccountMess));
        // The checkbox listener does nothing. Its checked state is read later by
        // NoGoogleMessageListener, which receives the box.
        final CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        box.setText(getString(R.string.noConfirmnoSelectGoogleAccountText));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.showTitleBarWarningTitle));
        // OK passes this fragment and the checkbox to NoGoogleMessageListener. Cancel passes the
        // fragment to RestoreFieldsListener.
        builder.setView(view).setPositiveButton("OK", new NoGoogleMessageListener(this, box))
                .setNegativeButton("Cancel", new RestoreFieldsListener(this));
        builder.create().show();
    }

    /**
     * 日付選択時にイベント日付を反映する。
     */
    private final class DateSetListener implements DatePickerDialog.OnDateSetListener {
        /**
         * Binds a picked date to one event row: the text view that shows it and the entry that
         * stores it.
         */
        private final TextView dateView;
        private final Email event;

        DateSetListener(TextView dateView, Email event) {
            this.dateView = dateView;
            this.event = event;
        }

        @Override
        public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
            // The picker's month is zero-based. The stored string adds one and pads with Locale.US
            // digits, so month index 3 and day 5 become "-04-05" in the year-month-day string
            // parseBirthday reads. The display text comes from ContactUtils.formatDate.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth);
            if (event != null) {
                event.startDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
            }
            dateView.setText(ContactUtils.formatDate(calendar));
            dateView.setTextColor(textColor);
        }
    }

    /**
     * 着信音の種類の選択を保持する。
     */
    private final class RingtoneChoiceListener implements DialogInterface.OnClickListener {
        /**
         * Records which ringtone type is highlighted while the dialog is open.
         */
        private final String[] items;

        RingtoneChoiceListener(String[] items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped index in the same array shown by the dialog.
            ringtoneTypeLabel = items[which];
        }
    }

    /**
     * 選択された種類の着信音選択画面を開く。
     */
    private final class RingtonePickListener implements DialogInterface.OnClickListener {
        /**
         * Launches the picker for the ringtone type chosen in the dialog.
         */
        private final String[] items;

        RingtonePickListener(String[] items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The fourth item (music) opens a GET_CONTENT chooser for audio files, answered under
            // RING_TONE_REQUEST_CODE.
            if (items[3].equals(ringtoneTypeLabel)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                startActivityForResult(intent, RING_TONE_REQUEST_CODE);
                return;
            }
            // Otherwise the label selects the alarm type, the notification type or, by default,
            // the ringtone type. The current URI is passed in so the picker preselects it, and the
            // answer returns under request code 1.
            int type = RingtoneManager.TYPE_RINGTONE;
            if (items[1].equals(ringtoneTypeLabel)) {
                type = RingtoneManager.TYPE_ALARM;
            } else if (items[2].equals(ringtoneTypeLabel)) {
                type = RingtoneManager.TYPE_NOTIFICATION;
            }
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Used for Cancel buttons that only need to close their dialog.
     */
    private final class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
