package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Adding favourites, opened from MainActivity's menu: hosts GroupMemberAddFragment, which sets
 * its own toolbar.
 */
public class GroupMemberAddActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, GroupMemberAddFragment.newInstance()).commit();
		}
	}
}
