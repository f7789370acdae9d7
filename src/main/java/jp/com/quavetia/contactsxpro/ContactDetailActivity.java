package jp.com.quavetia.contactsxpro;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A contact's detail: hosts ContactDetailFragment with the intent's extras ("URI" and the
 * others) as its arguments.
 */
public class ContactDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content,
					Fragment.instantiate(this, "jp.com.quavetia.contactsxpro.ContactDetailFragment", getIntent().getExtras()))
					.commit();
		}
	}
}
