/*
 * Drives MainActivity from a first launch with its permissions denied, through the grant, to a
 * rebuild after the settings screen returns, reading the groups tab's rows after each step. One
 * group is added before launch, so a correct load yields exactly that title. Every load is
 * followed by GroupsTest.idle() before rows are read, since the tab fills in after the call that
 * triggers it.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The first start asks for the permissions and reads nothing; the grant builds the tabs, whose groups
	 * tab shows its rows, and so it does again when the screen is built anew back from the settings
	 * after a visit to the contacts tab.
	 */
	@Test
	public void aFirstStartAsksThenTheGrantShowsTheGroupsTabsRows() throws Exception {
		TestProviders.registerFresh();
		GroupsTest.addGroup("Friends", null, 1);
		Application app = RuntimeEnvironment.getApplication();
		// Denying before setup() is what makes onCreate request permissions instead of building
		// the pager.
		shadowOf(app).denyPermissions(TestProviders.PERMISSIONS);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity main = controller.get();
		assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).isShown());
		assertNull(main.pagerAdapter);
		// Arrays.asList comparison checks both the contents and the order of the requested
		// permissions.
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(TestProviders.PERMISSIONS), Arrays.asList(asked));

		// The shadow must hold the grant before the callback, so any permission check the activity
		// makes then passes.
		shadowOf(app).grantPermissions(asked);
		int[] results = new int[asked.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// Every entry of results is PERMISSION_GRANTED, one per requested name, as the callback
		// expects.
		main.onRequestPermissionsResult(614, asked, results);
		GroupsTest.idle();
		assertEquals("Friends", GroupsTest.rows(GroupsTest.openGroupsTab(controller.get())));

		// Fetched again from the controller, since the grant may have replaced the instance.
		main = controller.get();
		main.viewPager.setCurrentItem(2);
		main.viewPager.setCurrentItem(0);
		GroupsTest.idle();
		shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
		// The result is delivered to the same intent that the menu click started.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		GroupsTest.idle();
		assertEquals("Friends", GroupsTest.rows(GroupsTest.openGroupsTab(controller.get())));
	}
}
