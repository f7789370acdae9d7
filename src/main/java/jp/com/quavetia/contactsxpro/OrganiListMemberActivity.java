package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import jp.com.quavetia.contactsxpro.model.Contact2;

/**
 * A company's members: hosts OrganiMemberListFragment with the list and the company name that
 * the companies tab sends.
 */
public class OrganiListMemberActivity extends AppCompatActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, OrganiMemberListFragment.newInstance(
					(ArrayList<Contact2>) getIntent().getSerializableExtra("NAME_BEAN_LIST"),
					getIntent().getStringExtra("COMPANY_NAME"))).commit();
		}
	}
}
