/*
 * Tests login for the app against the test server and its Users table. Most UI tests start
 * MainActivity past its first run and tap the last drawer header. They build the LoginActivity
 * that tap started and fill the "dialog" fragment through logIn. handle() calls LoginHandler
 * directly and waits for either callback. The checks cover the stored profile keys, the widget
 * broadcast, push registration, a non-ASCII password, prefilled agreement, a wrong password and
 * skip, the acknowledgement-only mode, failures, the HTTPS path, and the teacher and NSS flags.
 */
package hk.edu.lorsatix.settings.login;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.mail.NewMailJSONHandler;
import stubserver.Users;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login from the drawer header, a wrong password, skip, the acknowledgement-only mode, LoginHandler's rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
	private static SharedPreferences prefs() {
		return SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	/** A signed-out user past the first run taps the drawer header: the login dialog opens. */
	private static LoginFragment openFromDrawerHeader() {
		// Without "prefs_new_2" the main activity would not be past its first run, and the header
		// tap would not lead to the login dialog.
		prefs().edit().putBoolean("prefs_new_2", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the drawer header be laid out before it is clicked.
		shadowOf(getMainLooper()).idle();
		NavigationView drawer = main.findViewById(R.id.main_drawer_list);
		// The last header view is the one that opens login.
		drawer.getHeaderView(drawer.getHeaderCount() - 1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The login fragment is found under the tag "dialog" in LoginActivity.
		return (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void logIn(LoginFragment f, String id, String pw) {
		View v = f.getView();
		((EditText) v.findViewById(R.id.view_id)).setText(id);
		((EditText) v.findViewById(R.id.view_pass)).setText(pw);
		((CheckBox) v.findViewById(R.id.view_checkBox)).setChecked(true);
		// The agreement box is ticked before the positive button is pressed, because log in works
		// only while it is ticked.
		v.findViewById(android.R.id.button1).performClick();
	}

	/** Runs LoginHandler as the app does and answers "done" or "fail". */
	private static String handle(String uid, String pw) throws Exception {
		final String[] result = new String[1];
		// The constructor starts the request; success ignores its argument, and either callback
		// ends the wait.
		new LoginHandler(RuntimeEnvironment.getApplication(), uid, pw, false, false, s -> result[0] = "done", () -> result[0] = "fail");
		idleUntil(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void rightPasswordStoresProfileRefreshesWidgetAndRegistersForPush() throws Exception {
		LoginFragment f = openFromDrawerHeader();
		LoginActivity login = (LoginActivity) f.getActivity();
		// Broadcasts sent earlier are cleared, so index 0 below is the one this login sent.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		logIn(f, "dbs180001", "student1");
		idleUntil(() -> login.isFinishing());
		assertEquals("dbs180001", prefs().getString("eclass.sid", ""));
		assertEquals("G10D", prefs().getString("eclass.class", ""));
		assertEquals("CHAN Tai Man", prefs().getString("eclass.engname", ""));
		assertEquals("陳大文", prefs().getString("eclass.chinname", ""));
		assertFalse(prefs().getBoolean("eclass.teacher", true));
		// The stored password is the trimmed AES-256 form of the plaintext, and "eclass.pw.pad"
		// must be 8 for this password.
		assertEquals(EncryptUtil.encryptAES256("student1").trim(), prefs().getString("eclass.pw", ""));
		assertEquals(8, prefs().getInt("eclass.pw.pad", 0));
		Intent widget = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget.getAction());
		// The first broadcast must be an APPWIDGET_UPDATE sent to TimetableProvider.
		assertEquals(TimetableProvider.class.getName(), widget.getComponent().getClassName());
		// PushUtil stores the InstanceID token once it has sent it; the server keeps it with the sid
		idleUntil(() -> Users.PUSH.containsKey(prefs().getString("registration_id", "")));
		Map<String, String> reg = Users.PUSH.get(prefs().getString("registration_id", ""));
		assertEquals("dbs180001", reg.get("sid"));
	}

	@Test
	public void nonAsciiPasswordIsStoredSoTheMailServerReadsIt() throws Exception {
		LoginFragment f = openFromDrawerHeader();
		LoginActivity login = (LoginActivity) f.getActivity();
		logIn(f, "dbs190007", "學生七");
		idleUntil(() -> login.isFinishing());
		final boolean[] read = {false};
		// The mail handler gets the stored password and pad. Its callback runs only if the server
		// accepts them, so a non-ASCII password must survive storage.
		new NewMailJSONHandler(data -> read[0] = true, "dbs190007", prefs().getString("eclass.pw", ""), prefs().getInt("eclass.pw.pad", 0), false, false);
		idleUntil(() -> read[0]);
		assertTrue(read[0]);
	}

	@Test
	public void earlierAgreementOpensWithBoxTickedAndLogInWorking() throws Exception {
		prefs().edit().putBoolean("agreed", true).commit();
		LoginFragment f = openFromDrawerHeader();
		LoginActivity login = (LoginActivity) f.getActivity();
		View v = f.getView();
		// A stored "agreed" makes the dialog open with the box ticked and log in enabled.
		assertTrue(((CheckBox) v.findViewById(R.id.view_checkBox)).isChecked());
		assertTrue(v.findViewById(android.R.id.button1).isEnabled());
		logIn(f, "dbs180001", "student1"); // ticking a ticked box changes nothing
		idleUntil(() -> login.isFinishing());
		assertEquals("dbs180001", prefs().getString("eclass.sid", ""));
	}

	@Test
	public void wrongPasswordShowsToastThenSkipLeavesSignedOut() throws Exception {
		LoginFragment f = openFromDrawerHeader();
		logIn(f, "dbs180001", "student2");
		// The login fails on the server, so the test waits for the toast rather than for the
		// activity to finish.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(f.getString(R.string.login_wrong), ShadowToast.getTextOfLatestToast());
		// Log in stays visible so the user can try again.
		assertEquals(View.VISIBLE, f.getView().findViewById(android.R.id.button1).getVisibility());
		// The negative button skips: the activity finishes and no student id is stored.
		f.getView().findViewById(android.R.id.button2).performClick();
		assertTrue(f.getActivity().isFinishing());
		assertFalse(prefs().contains("eclass.sid"));
	}

	@Test
	public void acknowledgementOnlyModeStoresAgreementWithoutLogin() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra(LoginActivity.EXTRA_SHOW_ACK, true).putExtra(LoginActivity.EXTRA_IS_SKIP, false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		View v = login.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals(login.getString(R.string.login_ack_title), ((Toolbar) v.findViewById(R.id.view_toolbar)).getTitle());
		assertEquals(View.GONE, v.findViewById(R.id.view_id).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.view_pass).getVisibility());
		// Log in works only while the box is ticked.
		assertFalse(v.findViewById(android.R.id.button1).isEnabled());
		((CheckBox) v.findViewById(R.id.view_checkBox)).setChecked(true);
		v.findViewById(android.R.id.button1).performClick();
		// Pressing log in here stores "agreed" and finishes without signing in.
		assertTrue(prefs().getBoolean("agreed", false));
		assertTrue(login.isFinishing());
		assertFalse(prefs().contains("eclass.sid"));
	}

	@Test
	public void loginHandlerFailsOnWrongHashAndServerError() throws Exception {
		// The password does not match this user's stored hash, and the unknown user dbs999999
		// makes the server fail, so both calls must answer "fail".
		assertEquals("fail", handle("dbs180002", "student1"));
		assertEquals("fail", handle("dbs999999", "student1"));
		// Neither failure may store a student id.
		assertNull(prefs().getString("eclass.sid", null));
	}

	@Test
	public void loginAsksTheServerOverHttps() throws Exception {
		String proxy = System.clearProperty("http.proxyHost"); // plain http no longer reaches the server
		try {
			// "done" here shows LoginHandler can log in with plain http cut off, so it can reach
			// the server over HTTPS.
			assertEquals("done", handle("dbs180001", "student1"));
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
	}

	@Test
	public void teacherAndNssRulesOfTheStoredProfile() throws Exception {
		// a teacher (uid of 8 or fewer characters): no class, no NSS flag
		assertEquals("done", handle("ltw", "teacher1"));
		assertTrue(prefs().getBoolean("eclass.teacher", false));
		assertEquals("", prefs().getString("eclass.class", null));
		// A teacher's profile must not contain the "eclass." key at all.
		assertFalse(prefs().contains("eclass."));
		// a student of form 10 or above in an L or G class is NSS; G10D is not
		assertEquals("done", handle("dbs170006", "student6"));
		assertFalse(prefs().getBoolean("eclass.teacher", true));
		// dbs170006 must get "eclass." set true.
		assertTrue(prefs().getBoolean("eclass.", false));
		assertEquals("done", handle("dbs180002", "student2"));
		// Logging in as dbs180002 must then store false, not keep the earlier true.
		assertFalse(prefs().getBoolean("eclass.", true));
	}
}
