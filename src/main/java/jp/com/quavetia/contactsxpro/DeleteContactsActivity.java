/*
 * Shows the bulk delete fragment as the activity's whole content.
 */
package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Bulk delete, opened from MainActivity's menu: hosts DeleteContactsFragment.
 */
public class DeleteContactsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the saved fragment comes back by itself, so adding here would stack a
		// second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, DeleteContactsFragment.newInstance()).commit();
		}
	}
}
