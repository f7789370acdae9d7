package jp.com.quavetia.contactsxpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A group's or a folder's members (GroupMemberFragment), opened from the groups tab or a group
 * shortcut with the extras they send. Opened to pick a contact, it gives the pick back as its
 * result.
 */
public class GroupMemberActivity extends AppCompatActivity {

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			getFragmentManager().beginTransaction().add(android.R.id.content, GroupMemberFragment.newInstance(
					intent.getLongExtra("ID", 0), intent.getStringExtra("ACCOUNT_TYPE"), intent.getStringExtra("ACCOUNT_NAME"),
					(ArrayList<Long>) intent.getSerializableExtra("GROUP_ID_LIST"), intent.getLongExtra("FOLDER_ID", 0),
					intent.getBooleanExtra("CONTACT_PICKER", false), intent.getBooleanExtra("CONTACT_PICKER_SHIMEJI_GROUP", false),
					intent.getBooleanExtra("pickBlockCallNumberGroup", false), intent.getBooleanExtra("pickCallTimerNumberGroup", false),
					(ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("PARENT_LIST"),
					(ArrayList<ArrayList<HashMap<String, Object>>>) intent.getSerializableExtra("CHILDREN_LIST"),
					intent.getBooleanExtra("CHILDREN_FLAG", false), intent.getStringExtra("TITLE"), intent.getIntExtra("ICON_NO", 0),
					intent.getIntExtra("ICON_COLOR", 0), intent.getBooleanExtra("IS_READ_ONLY", false),
					intent.getBooleanExtra("IS_GROUP_SHORTCUT", false))).commit();
		}
	}
}
