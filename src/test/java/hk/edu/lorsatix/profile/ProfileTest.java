/*
 * Signs a user in by writing the preferences a login leaves, opens MainActivity, clicks the
 * drawer's last header view, and builds ProfileActivity from the intent that click starts. A
 * student sees names with class, an id line, a barcode, and a status fetched from the server that
 * can be edited. A teacher sees the sid with no barcode and cannot edit. The edit tests cover an
 * empty status blocked in the dialog and a blank one refused by the server; logout must remove
 * every login key.
 */
package hk.edu.lorsatix.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile opened from the drawer header: names, class, barcode, status and its editing, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTest {
	private static SharedPreferences prefs() {
		return SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	/** Signed in as LoginHandler leaves it; the drawer header opens the profile. */
	private static ProfileActivity open(String sid, String cls, String eng, String chi, boolean teacher) {
		// The profile reads the class, names and teacher flag from these keys, so each test passes
		// its own values.
		prefs().edit().putBoolean("prefs_new_2", true).putBoolean("agreed", true).putString("eclass.sid", sid).putString("eclass.class", cls)
				.putString("eclass.engname", eng).putString("eclass.chinname", chi).putBoolean("eclass.teacher", teacher).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		NavigationView drawer = main.findViewById(R.id.main_drawer_list);
		// The last header view is clicked, so any header views added before it make no difference.
		drawer.getHeaderView(drawer.getHeaderCount() - 1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	private static String text(ProfileActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void studentSeesProfileAndStatusAndEditsIt() throws Exception {
		final ProfileActivity a = open("dbs200105", "G8P", "YIP Wai Lun", "葉偉倫", false);
		// A student's first line is the English name, a line break, then the Chinese name with the
		// class in brackets.
		assertEquals("YIP Wai Lun\n葉偉倫 (G8P)", text(a, R.id.view_text_1));
		// For a student the id line differs from the sid; for a teacher it shows the sid
		// unchanged.
		assertEquals("20200105", text(a, R.id.view_text_3));
		assertNotNull(((ImageView) a.findViewById(R.id.view_barcode)).getDrawable());
		// The status arrives over the network, so the wait ends once the field is no longer empty.
		idleUntil(() -> !text(a, R.id.view_text_2).isEmpty());
		assertEquals("Choir on Friday", text(a, R.id.view_text_2));

		a.findViewById(R.id.view_edit_btn).performClick();
		shadowOf(getMainLooper()).idle();
		// The edit dialog is a fragment found by its tag once the looper has handled the click.
		Fragment edit = a.getSupportFragmentManager().findFragmentByTag("edit_status");
		EditText et = edit.getView().findViewById(R.id.view_et);
		assertEquals("Choir on Friday", et.getText().toString());
		// an empty status is refused before anything is posted
		et.setText("");
		// With the field empty the OK button is disabled, and forcing a click still only shows the
		// empty-status toast.
		assertFalse(edit.getView().findViewById(R.id.ok_btn).isEnabled());
		edit.getView().findViewById(R.id.ok_btn).performClick();
		assertEquals(a.getString(R.string.status_empty_error), ShadowToast.getTextOfLatestToast());
		et.setText("Choir on Friday, then orchestra");
		edit.getView().findViewById(R.id.ok_btn).performClick();
		// Passes once the status view shows the new text, which means the post went through and
		// the view was refreshed.
		idleUntil(() -> text(a, R.id.view_text_2).equals("Choir on Friday, then orchestra"));
		assertEquals("Choir on Friday, then orchestra", text(a, R.id.view_text_2));
	}

	@Test
	public void statusTheServerRefusesLeavesTheDialogUsable() throws Exception {
		ProfileActivity a = open("dbs200105", "G8P", "YIP Wai Lun", "葉偉倫", false);
		a.findViewById(R.id.view_edit_btn).performClick();
		shadowOf(getMainLooper()).idle();
		final View edit = a.getSupportFragmentManager().findFragmentByTag("edit_status").getView();
		// blanks only: the server trims them and refuses an empty status
		((EditText) edit.findViewById(R.id.view_et)).setText("   ");
		edit.findViewById(R.id.ok_btn).performClick();
		// After the refusal the OK button is visible again and the field stays enabled, so the
		// user can try again.
		idleUntil(() -> edit.findViewById(R.id.ok_btn).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ok_btn).getVisibility());
		assertTrue(edit.findViewById(R.id.view_et).isEnabled());
	}

	@Test
	public void teacherSeesIdWithoutBarcodeAndLogoutClearsTheLogin() {
		// Adds a password, pad, card and one more key, so logout has all of them to clear.
		prefs().edit().putString("eclass.pw", "x").putInt("eclass.pw.pad", 8).putString("eclass.stucard", "04a1b2c3").putBoolean("eclass.", true).commit();
		ProfileActivity a = open("ltw", "", "LEE Tak Wing", "李德榮", true);
		assertEquals("LEE Tak Wing\n李德榮", text(a, R.id.view_text_1));
		assertEquals("ltw", text(a, R.id.view_text_3));
		// Teachers get no barcode view at all and a disabled edit button.
		assertEquals(View.GONE, a.findViewById(R.id.view_barcode).getVisibility());
		assertFalse(a.findViewById(R.id.view_edit_btn).isEnabled());

		shadowOf(a).clickMenuItem(R.id.menu_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Every key that a login or card tap can store must be gone after logout.
		for (String key : new String[]{ "eclass.sid", "eclass.teacher", "eclass.class", "eclass.engname", "eclass.chinname",
				"eclass.pw", "eclass.pw.pad", "eclass.stucard", "agreed", "eclass." })
			assertFalse(key, prefs().contains(key));
	}
}
