package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Picks a contact for the screen that started it. For the action "pickBlockCallNumber" (the
 * blocked numbers) it returns the contact's number as a Settings under
 * AppConstants.blockCallNumberBeanKey; otherwise the contact itself (its URI, "ID", "LOOKUP_KEY").
 */
public class ContactPickerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content,
					"pickBlockCallNumber".equals(getIntent().getAction()) ? ContactPickerFragment.applySearchMode()
							: ContactPickerFragment.newInstanceForContactUri(getIntent().getData()))
					.commit();
		}
	}
}
