package hk.edu.lorsatix.classmates;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J15: the drawer's Classmates item lists the classes; a class shows its members with status and photo. */
@RunWith(RobolectricTestRunner.class)
public class ClassmatesTest extends ServerTest {
	private static String text(RecyclerView.ViewHolder holder, int id) {
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void classListThenMembersWithStatusAndPhoto() throws Exception {
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).putBoolean("agreed", true)
				.putString("eclass.sid", "dbs200104").putString("eclass.class", "G8P").putBoolean("eclass.teacher", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Drawer.pick(main, R.id.nav_drawer_classmates);
		SchoolmatesFragment classes = (SchoolmatesFragment) main.getSupportFragmentManager().findFragmentById(R.id.view_content);
		RecyclerView rv = classes.getRecyclerView();
		assertEquals(Util.CLASSES.length, rv.getAdapter().getItemCount());
		int g10d = Arrays.asList(Util.CLASSES).indexOf("G10D");
		rv.scrollToPosition(g10d);
		shadowOf(getMainLooper()).idle();
		RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(g10d);
		assertEquals("G10D", text(row, android.R.id.text1));
		row.itemView.performClick();

		Intent intent = shadowOf(main).getNextStartedActivity();
		ClassmatesActivity a = Robolectric.buildActivity(ClassmatesActivity.class, intent).setup().get();
		assertEquals("G10D", a.getTitle());
		final RecyclerView members = ((ClassmatesFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content)).getRecyclerView();
		// ImageLoader hands its photos over 100 ms later: let the clock run
		idleUntil(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return members.getAdapter().getItemCount() == 3 && members.findViewHolderForAdapterPosition(1) != null
					&& ((ImageView) members.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_info)).getDrawable() != null;
		});
		RecyclerView.ViewHolder second = members.findViewHolderForAdapterPosition(1);
		assertEquals("WONG Siu Ming\n黃小明", text(second, android.R.id.text1));
		assertEquals("Debate practice today", text(second, android.R.id.text2));
		assertNotNull(((ImageView) second.itemView.findViewById(R.id.view_info)).getDrawable());
		second.itemView.performClick();
		assertEquals("Debate practice today", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
