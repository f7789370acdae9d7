package jp.com.quavetia.contactsxpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The contacts to tick as a group's members (AddGroupMemberFragment), its members ticked, with
 * the extras the group's members screen sends. The fragment saves and closes it.
 */
public class AddGroupMemberActivity extends AppCompatActivity {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment offers the contacts the application holds: read them now.
		ContactUtils.reloadContacts(this);
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			getFragmentManager().beginTransaction().add(android.R.id.content, AddGroupMemberFragment.newInstance(
					intent.getLongExtra("ID", 0), intent.getStringExtra("ACCOUNT_TYPE"), intent.getStringExtra("ACCOUNT_NAME"),
					(HashMap<Integer, Integer>) intent.getSerializableExtra("CONTACT_ID_LIST"), intent.getStringExtra("TITLE"),
					intent.getIntExtra("ICON_NO", 0), intent.getIntExtra("ICON_COLOR", 0))).commit();
		}
	}
}
