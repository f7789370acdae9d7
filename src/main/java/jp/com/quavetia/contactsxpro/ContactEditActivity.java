package jp.com.quavetia.contactsxpro;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The contact form's screen. ACTION_INSERT of a contact opens a new contact (ContactEditFragment,
 * with the "phone", or the "email" and "name" extras filled in). ACTION_EDIT of a contact edits the
 * raw contact that AppConstants.rawContactIdKey names (ContactDetailFragment3). INSERT_OR_EDIT
 * shows the "phone" extra's unknown number with its choices (ContactAddFragment); with
 * "addPhoneNumberFlag" it asks for the existing contact first and edits it with the number added.
 */
public final class ContactEditActivity extends AppCompatActivity {
	private static final int REQUEST_PICK_CONTACT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		final Intent intent = getIntent();
		if (Intent.ACTION_EDIT.equals(intent.getAction())) {
			show(ContactDetailFragment3.newInstance(intent.getDataString(), intent.getLongExtra(AppConstants.rawContactIdKey, 0)));
		} else if (Intent.ACTION_INSERT_OR_EDIT.equals(intent.getAction())) {
			if (intent.getBooleanExtra("addPhoneNumberFlag", false)) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK_CONTACT);
			} else {
				show(ContactAddFragment.newInstance(intent.getStringExtra(Insert.PHONE)));
			}
		} else if (intent.hasExtra(Insert.EMAIL)) {
			show(ContactEditFragment.newInstance(intent.getStringExtra(Insert.NAME), intent.getStringExtra(Insert.EMAIL)));
		} else {
			show(ContactEditFragment.newInstance(intent.getStringExtra(Insert.PHONE)));
		}
	}

	/**
	 * The picked contact is edited in its first raw contact, with the number added; no pick closes
	 * the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_CONTACT) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				final List<ContactRow> rawContacts = ContactUtils.getRawContactAccounts(this, ContentUris.parseId(data.getData()));
				if (!rawContacts.isEmpty()) {
					show(ContactDetailFragment3.newInstanceWithPhone(data.getDataString(),
							getIntent().getStringExtra(Insert.PHONE), rawContacts.get(0).rawContactId));
					return;
				}
			}
			finish();
		}
	}

	private void show(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
