package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherIntentStartsMainActivityWithToolbarAndPager() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launcher);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.isShown());
		assertTrue(activity.getSupportActionBar() != null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertTrue(pager.isShown());
		assertTrue(pager.getAdapter().getCount() == activity.tabOrder.length);
	}
}
