/*
 * Starts MainActivity under Robolectric with different stored preferences and checks what the user
 * first meets: the Home fragment, the login screen on a first run, the drawer items shown for
 * students and teachers, the stored password being replaced by its encrypted form, and a drawer
 * switch that fires after the state is saved. The helpers write to and read from the same
 * preference store the app uses, and start() lets all startup work posted to the main looper
 * finish before any assertion.
 */
package hk.edu.lorsatix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import hk.edu.lorsatix.about.AboutFragment;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.home.HomeFragment;
import hk.edu.lorsatix.settings.login.LoginActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen and its drawer by login state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static SharedPreferences prefs() {
		return SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() runs create, start and resume; the idle that follows runs tasks posted during
	 * startup, such as the app's first-run checks.
	 */
	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static boolean[] emailClassmatesAdmin(MainActivity activity) {
		NavigationView drawer = activity.findViewById(R.id.main_drawer_list);
		// The order here is fixed, email then classmates then admin, and the tests index the
		// result by it.
		return new boolean[]{ drawer.getMenu().findItem(R.id.nav_drawer_email).isVisible(),
				drawer.getMenu().findItem(R.id.nav_drawer_classmates).isVisible(),
				drawer.getMenu().findItem(R.id.nav_drawer_admin).isVisible() };
	}

	@Test
	public void firstRunOpensHomeAndLoginWithSignedOutDrawer() {
		// No preferences are written first, so the activity sees a first run.
		MainActivity activity = start();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.view_content) instanceof HomeFragment);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		boolean[] shown = emailClassmatesAdmin(activity);
		assertFalse(shown[0] || shown[1] || shown[2]);
	}

	@Test
	public void studentSeesEmailAndClassmatesTeacherSeesAdmin() {
		// A student: sid set and teacher false, which should show email and classmates but hide
		// admin.
		prefs().edit().putBoolean("prefs_new_2", true).putString("eclass.sid", "dbs200104").putBoolean("eclass.teacher", false).commit();
		boolean[] shown = emailClassmatesAdmin(start());
		assertTrue(shown[0] && shown[1] && !shown[2]);

		// The second start keeps the earlier preferences and changes only the sid and the teacher
		// flag.
		prefs().edit().putString("eclass.sid", "ltw").putBoolean("eclass.teacher", true).commit();
		shown = emailClassmatesAdmin(start());
		assertTrue(shown[0] && !shown[1] && shown[2]);
	}

	@Test
	public void storedPlainPasswordIsEncrypted() {
		// A plain password is stored; after start the test expects it replaced by the trimmed
		// output of encryptAES256 and a pad value of 11 for this five-character password.
		prefs().edit().putBoolean("prefs_new_2", true).putString("eclass.pw", "abcde").commit();
		start();
		assertEquals(EncryptUtil.encryptAES256("abcde").trim(), prefs().getString("eclass.pw", ""));
		assertEquals(11, prefs().getInt("eclass.pw.pad", 0));
	}

	@Test
	public void drawerSwitchAfterTheStateIsSavedShowsOnReturn() {
		prefs().edit().putBoolean("prefs_new_2", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((NavigationView) controller.get().findViewById(R.id.main_drawer_list)).getMenu().performIdentifierAction(R.id.nav_drawer_about, 0);
		// The user leaves before the 300 ms delayed switch runs.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The delayed switch runs only after onSaveInstanceState, when a plain fragment commit is
		// no longer allowed; the test expects About to be shown once the activity is started and
		// resumed again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		controller.start().resume();
		shadowOf(getMainLooper()).idle();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.view_content) instanceof AboutFragment);
	}
}
