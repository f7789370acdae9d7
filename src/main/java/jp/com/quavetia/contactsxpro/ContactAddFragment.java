/*
 * Shows a screen for a phone number with a button to either create a new contact from it or add it
 * to an existing contact. newInstance puts the number into the arguments. onCreate reads the theme
 * type and preferences into fields that onCreateView then uses for text color, the placeholder
 * picture and the add button style. Tapping the button opens a two-item dialog, and the choice
 * launches the contacts insert or insert-or-edit activity with the number prefilled, then finishes
 * the host activity.
 */
package jp.com.quavetia.contactsxpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactAddFragment extends EmptyFragment {

	private ContactsApplication app = null;
	protected View rootView = null;
	/**
	 * Set in onCreate: the preference color (white by default) for theme "2", black for all other
	 * themes.
	 */
	private int textColor = 0;
	SharedPreferences preferences;
	/**
	 * "0" picks the light placeholder picture and "1" the dark one; any other value keeps the
	 * image from the layout.
	 */
	private String defaultPicture = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ContactsApplication)getActivity().getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if ("2".equals(app.getThemeType())) {
			textColor = preferences.getInt("key_test_color2", Color.WHITE);
		} else {
			textColor = Color.BLACK;
		}

		// Applies the saved display setting before any view is built.
		ContactUtils.applyDisplaySetting(getActivity(), ContactUtils.readDisplaySetting(getActivity()));

		defaultPicture = preferences.getString("defaultPicture", "0");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.contact_detail_add, container, false);

		RelativeLayout baseLayout = (RelativeLayout)rootView.findViewById(R.id.baseLayout);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)baseLayout.getLayoutParams();
		// A top margin equal to the status bar height keeps the content below the status bar.
		params.setMargins(0, ContactUtils.getStatusBarHeight(getActivity()), 0, 0);

		if (AppConstants.debugEnabled) {
			rootView.findViewById(R.id.titleBarLayout);
			if ("2".equals(app.getThemeType())) {
				getActivity();
			} else {
				getActivity();
			}
		}

		// Needs arguments set as in newInstance; a missing key gives null, and the name view then
		// shows empty text.
		String phoneNumber = getArguments().getString("PHONE_NUMBER");
		TextView name = (TextView)rootView.findViewById(R.id.name);
		name.setText(phoneNumber);
		name.setTextColor(textColor);
		TextView addContact = (TextView)rootView.findViewById(R.id.addContactMess);
		addContact.setTextColor(textColor);
		ImageView photo = (ImageView)rootView.findViewById(R.id.photo);

		if ("0".equals(defaultPicture)) {

			photo.setImageResource(R.drawable.ic_contact_picture_holo_light_small);

		} else if ("1".equals(defaultPicture)) {

			photo.setImageResource(R.drawable.ic_contact_picture_holo_dark_small);

		}

		ImageView add = (ImageView)rootView.findViewById(R.id.add);

		// Themes "0" and "1" use blue or pink selector backgrounds on white; any other theme tints
		// the plus icon with app.iconColor and uses app.backgroundColor.
		if ("0".equals(app.getThemeType())) {
			add.setBackgroundResource(R.drawable.selector_add_blue);
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		} else if ("1".equals(app.getThemeType())) {
			add.setBackgroundResource(R.drawable.selector_add_pink);
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		} else {
			add.setImageResource(R.drawable.ic_add);
			add.setColorFilter(app.iconColor, PorterDuff.Mode.SRC_IN);
			baseLayout.setBackgroundColor(app.backgroundColor);
		}

		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence[] item = {getString(R.string.addNewContactTitle), getString(R.string.addContactTitle)};
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(getString(R.string.selectDialogMess));
				dialog.setItems(item, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// arg1 is the index into item: 0 creates a new contact, 1 adds the number
						// to an existing one.
						switch (arg1) {
							case 0: { // 新規連絡先登録
								// ACTION_INSERT with the contact directory type opens a
								// new-contact editor, and the "phone" extra prefills the number.
								Intent intent = new Intent(Intent.ACTION_INSERT);
								intent.setType("vnd.android.cursor.dir/contact");
								intent.putExtra("phone", phoneNumber);
								ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
								ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

								// Finishing here means returning from the editor skips this
								// screen.
								getActivity().finish();

								break;
							}
							case 1: { // 既存連絡先追加

								// ACTION_INSERT_OR_EDIT with the item type first lets the user
								// pick an existing contact to receive the number.
								Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
								intent.putExtra("addPhoneNumberFlag", true);
								intent.setType("vnd.android.cursor.item/contact");
								intent.putExtra("phone", phoneNumber);
								ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
								ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

								getActivity().finish();

								break;
							}
							default: {

								break;
							}
						}
					}
				});
				dialog.create().show();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	//------------------------------------------------------------------
	//  インスタンス生成
	//------------------------------------------------------------------
	public static ContactAddFragment newInstance(String phoneNumber) {
		// The number goes into the arguments bundle, so it survives fragment recreation and is
		// read back in onCreateView.
		ContactAddFragment fragment = new ContactAddFragment();
		Bundle args = new Bundle();
		args.putString("PHONE_NUMBER", phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}
}
