package jp.com.quavetia.contactsxpro;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Picks a contact for the screen that started it, on two pages switched as MainActivity's tabs:
 * the groups (GroupListFragment) and the search (ContactPickerFragment). For the action
 * "pickBlockCallNumber" (the blocked numbers) the search page returns the contact's number as a
 * Settings under AppConstants.blockCallNumberBeanKey and the groups page stores it itself;
 * otherwise (ACTION_PICK too) both return the contact itself (its URI, "ID", "LOOKUP_KEY").
 */
public class ContactPickerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final boolean blockCall = "pickBlockCallNumber".equals(getIntent().getAction());
		final String[] tabNames = getResources().getStringArray(R.array.tabNames);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new TabPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return blockCall ? GroupListFragment.newBlockCallPicker() : GroupListFragment.newContactPicker(getIntent().getData());
				}
				return blockCall ? ContactPickerFragment.newInstanceForBlockCall() : ContactPickerFragment.newInstanceForContactUri(getIntent().getData());
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return tabNames[position];
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		final TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
	}
}
