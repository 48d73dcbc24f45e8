/*
 * Runs the forum's screens end to end in Robolectric against the server that ServerTest sets up,
 * signed in by signIn() before each test and with the proxy restored by reachable() after it.
 * Navigation helpers follow the app's own path: category() opens MainActivity with the FRAG_FORUM
 * extra and taps a category row, topic() goes on into a topic's messages, and topicForm() opens
 * the new-topic form directly. row() waits until a list has the position, then measures and lays
 * out the RecyclerView so that a holder exists for it. Recorder posts straight to the server
 * through ForumUtil.InputAsync and records the form fields it writes. Failure tests either remove
 * the device's connection or point the proxy at a closed port. The leave-early tests hold back
 * AsyncTask work and run it after the screen is destroyed.
 */
package hk.edu.lorsatix.forum;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hk.edu.lorsatix.Drawer;
import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.app.RecyclerFragment;
import hk.edu.lorsatix.app.SwipeRefreshFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.cate.ForumCate;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.msg.ForumMsg;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.msg.ForumMsgJSONHandler;
import hk.edu.lorsatix.forum.topic.ForumLatestTopicJSONHandler;
import hk.edu.lorsatix.forum.topic.ForumTopic;
import hk.edu.lorsatix.forum.topic.ForumTopicActivity;
import hk.edu.lorsatix.forum.topic.input.ForumTopicInputActivity;
import hk.edu.lorsatix.forum.topic.input.ForumTopicInputFragment;
import hk.edu.lorsatix.settings.login.LoginActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The forum from the drawer, against the stand-in school server, signed in as student dbs180001 (CHAN Tai Man, G10D). */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends ServerTest {
	/**
	 * This student id goes into every request and the server compares it with creator ids, which
	 * decides which topics and messages count as the user's own.
	 */
	private static final String SID = "dbs180001";

	private static SharedPreferences prefs() {
		return SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	@Before
	public void signIn() {
		// Committed before any activity is built, so each screen starts signed in and past the
		// acknowledgement.
		prefs().edit().putBoolean("prefs_new_2", true).putString("eclass.sid", SID).putBoolean("eclass.teacher", false)
				.putString("eclass.class", "G10D").putBoolean(SettingsUtil.AGREE_ACK, true).commit();
	}

	@After
	public void reachable() throws IOException {
		// Runs after every test, so a proxy left at a closed port does not make later tests fail.
		unreachable(false);
	}

	/** Points the JVM's proxy (the stand-in) at a closed port, so requests fail as when the network drops; false: back. */
	private static void unreachable(boolean on) throws IOException {
		// stubserver.port holds the server's real port; when on is true it is swapped for a port
		// that was just closed.
		String port = System.getProperty("stubserver.port");
		if (on) try (ServerSocket closed = new ServerSocket(0)) {
			port = String.valueOf(closed.getLocalPort());
		}
		// Both the HTTP and the HTTPS proxy ports are set, so requests of either scheme fail or
		// recover together.
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyPort", port);
	}

	/** The device's connection: off, or back to the one it had. */
	private static NetworkInfo connection(NetworkInfo to) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The previous connection is returned so the caller can put it back later; passing null
		// leaves the device with no active network.
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(to);
		return was;
	}

	private static boolean shows(View v, String text) {
		// Searches the view tree depth first for a TextView whose text matches exactly.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	// ---- the screens, as the app joins them ----

	private static MainActivity drawerForum() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Drawer.pick(main, R.id.nav_drawer_forum);
		return main;
	}

	/** The categories (opened by MainActivity's FRAG_FORUM code), then a tap on the category at pos. */
	private static ActivityController<ForumTopicActivity> category(int pos) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAG_FORUM)).setup().get();
		row(list(main), pos).itemView.performClick();
		// The controller is returned after setup() rather than its activity, so callers can pause,
		// resume or recreate it.
		return Robolectric.buildActivity(ForumTopicActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** A category's topics, then a tap on the topic named name. */
	private static ForumMsgActivity topic(int catePos, String name) throws Exception {
		ForumTopicActivity topics = category(catePos).get();
		row(list(topics), find(list(topics), name)).itemView.performClick();
		return Robolectric.buildActivity(ForumMsgActivity.class, shadowOf(topics).getNextStartedActivity()).setup().get();
	}

	/** The new-topic form of category General, as the floating button opens it. */
	private static ActivityController<ForumTopicInputActivity> topicForm() {
		ForumCate general = new ForumCate();
		general.setId("1");
		general.setName("General");
		// The form receives a category list with only General, whose id is 1.
		return Robolectric.buildActivity(ForumTopicInputActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForumTopicInputActivity.class)
				.putExtra(ForumCateFragment.EXTRA_CATE_ID, "1").putExtra(ForumCateFragment.EXTRA_CATE_ARRAY, new ArrayList<>(Collections.singletonList(general)))).setup();
	}

	private static RecyclerFragment list(AppCompatActivity a) {
		return (RecyclerFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content);
	}

	private static RecyclerView.ViewHolder row(final RecyclerFragment f, final int i) throws Exception {
		if (f.getRecyclerAdapter().getItemCount() <= i) // idling only then keeps a list being read from changing under it
			idleUntil(() -> f.getRecyclerAdapter().getItemCount() > i);
		RecyclerView rv = f.getRecyclerView();
		// An exact size of 720 by 20000 pixels gives room for every row, so each position has a
		// bound holder after layout.
		rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 720, 20000);
		return rv.findViewHolderForAdapterPosition(i);
	}

	private static String title(RecyclerFragment f, int i) throws Exception {
		return ((TextView) row(f, i).itemView.findViewById(android.R.id.text1)).getText().toString();
	}

	private static String subtitle(RecyclerFragment f, int i) throws Exception {
		return ((TextView) row(f, i).itemView.findViewById(android.R.id.text2)).getText().toString();
	}

	/** The position of the row with that title (or subtitle), or -1. */
	private static int indexOf(RecyclerFragment f, String text) throws Exception {
		// The scan runs from the last row to the first, so when several rows match, the highest
		// position is returned.
		for (int i = f.getRecyclerAdapter().getItemCount() - 1; i >= 0; i--)
			if (title(f, i).equals(text) || subtitle(f, i).equals(text)) return i;
		return -1;
	}

	/** The position of the row with that title (or subtitle), waiting for it. */
	private static int find(final RecyclerFragment f, final String text) throws Exception {
		idleUntil(() -> indexOf(f, text) >= 0);
		// The text is used as the failure message if the row never appears.
		assertTrue(text, indexOf(f, text) >= 0);
		return indexOf(f, text);
	}

	private static ActionMode mode(Fragment f) throws Exception {
		// getDeclaredField looks only at the fragment's runtime class, so the field must be
		// declared there and not in a superclass. A null result means no action mode is active.
		Field m = f.getClass().getDeclaredField("mActionMode");
		m.setAccessible(true);
		return (ActionMode) m.get(f);
	}

	private static AlertDialog dialog() {
		// The looper is idled first so that a dialog whose show() is still queued becomes the
		// latest one.
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static Set<String> followed() {
		// An empty set is returned when the user follows no topics.
		return prefs().getStringSet(ForumUtil.PREFS_FOLLOW_NOTI, Collections.<String>emptySet());
	}

	/** Messages of a topic as the server gives them now. */
	private static List<ForumMsg> messages(String cate, String topic) throws Exception {
		final List<ForumMsg> out = new ArrayList<>();
		// A one-element array lets the anonymous listener set a flag that the idleUntil lambda can
		// read.
		final boolean[] done = { false };
		new ForumMsgJSONHandler(cate, topic, SID, new XMLHandlerVolley.DoneListener<ForumMsg>() {
			@Override
			public void xmlDoneHandling(ArrayList<ForumMsg> items) {
				out.addAll(items);
				done[0] = true;
			}
		});
		idleUntil(() -> done[0]);
		return out;
	}

	/** InputAsync that keeps the form fields it writes; posts on the calling thread. */
	private static class Recorder extends ForumUtil.InputAsync {
		final Map<String, String> fields = new LinkedHashMap<>();

		Recorder() {
			super(RuntimeEnvironment.getApplication(), null, false);
		}

		@Override
		protected void writeFormField(DataOutputStream writer, String name, String value) throws IOException {
			// The field is recorded and then written as usual; LinkedHashMap keeps the order in
			// which fields were written, which the tests compare.
			fields.put(name, value);
			super.writeFormField(writer, name, value);
		}

		JSONObject post(String cate, String topicId, String msg, boolean anon, String topic, String url) throws Exception {
			// The server's JSON reply is parsed, and its first data element is the item that was
			// created.
			return new JSONObject(uploadForm(SID, cate, topicId, msg, null, anon, topic, url)).getJSONArray("data").getJSONObject(0);
		}
	}

	// ---- the jobs ----

	@Test
	public void drawerOpensCategoriesWithTopicCounts() throws Exception {
		MainActivity main = drawerForum();
		RecyclerFragment cates = list(main);
		assertTrue(cates instanceof ForumCateFragment);
		assertEquals("General", title(cates, 0));
		assertEquals("Clubs and Societies", title(cates, 3));
		// The pattern accepts a positive count without leading zeros, for example "Topics: 12" but
		// not "Topics: 0".
		assertTrue(subtitle(cates, 1), subtitle(cates, 1).matches("Topics: [1-9]\\d*"));

		row(cates, 1).itemView.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ForumTopicActivity.class.getName(), next.getComponent().getClassName());
		// The second category row, at position 1, has id 2.
		assertEquals("2", next.getStringExtra(ForumCateFragment.EXTRA_CATE_ID));
		assertEquals("Academic", next.getStringExtra(ForumCateFragment.EXTRA_CATE_NAME));
	}

	@Test
	public void categoryListsItsTopicsAndATapOpensOne() throws Exception {
		ForumTopicActivity topics = category(1).get();
		assertEquals("Academic", topics.getTitle().toString());
		RecyclerFragment list = list(topics);
		int at = find(list, "Mock exam revision tips");
		// The (?s) flag lets .* match across newlines that follow the count in the subtitle.
		assertTrue(subtitle(list, at), subtitle(list, at).matches("(?s)[1-9]\\d* messages.*"));

		row(list, at).itemView.performClick();
		Intent next = shadowOf(topics).getNextStartedActivity();
		assertEquals(ForumMsgActivity.class.getName(), next.getComponent().getClassName());
		ForumTopic topic = next.getParcelableExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL);
		assertEquals("2", topic.getCateId());
		assertEquals("Academic", topic.getCateName());
		assertEquals(SID, topic.getCreatorSid());
	}

	@Test
	public void topicShowsItsMessagesWithAnonymousAuthors() throws Exception {
		ForumMsgActivity msgs = topic(1, "Mock exam revision tips");
		assertEquals("Mock exam revision tips", msgs.getTitle().toString());
		RecyclerFragment list = list(msgs);
		// A named message shows its author and class as its title, while an anonymous one shows
		// Anonymous.
		assertEquals("CHAN Tai Man G10D", title(list, find(list, "Past papers helped me most. Start with the long questions.")));
		assertEquals("Anonymous", title(list, find(list, "Does anyone have the chemistry notes?")));
	}

	@Test
	public void postsAMessageAndAnAnonymousOne() throws Exception {
		ForumMsgActivity msgs = topic(0, "Welcome to the school forum");
		RecyclerFragment list = list(msgs);
		EditText text = list.getFooterView().findViewById(R.id.view_et);
		ImageButton send = list.getFooterView().findViewById(R.id.view_btn);

		text.setText("Hello from G10D");
		send.performClick();
		assertEquals("CHAN Tai Man G10D", title(list, find(list, "Hello from G10D")));

		((CheckBox) list.getFooterView().findViewById(R.id.view_checkBox)).setChecked(true);
		text.setText("A quiet question");
		send.performClick();
		assertEquals("Anonymous", title(list, find(list, "A quiet question")));
	}

	@Test
	public void postsAPickedImage() throws Exception {
		ForumMsgActivity msgs = topic(2, "Swimming gala photos");
		File picked = new File(msgs.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 64 by 48 PNG is written to the cache directory to act as the gallery's picked
			// file.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.parse("content://hk.edu.lorsatix.test.gallery/images/42");
		RoboCursor cursor = new RoboCursor();
		// The cursor answers the app's _data query with the file's path, which is how a gallery
		// content Uri resolves to a file here.
		cursor.setColumnNames(Collections.singletonList("_data"));
		cursor.setResults(new Object[][] { { picked.getAbsolutePath() } });
		shadowOf(msgs.getContentResolver()).setCursor(uri, cursor);

		((EditText) list(msgs).getFooterView().findViewById(R.id.view_et)).setText("Gala banner");
		list(msgs).getFooterView().findViewById(R.id.view_attach).performClick();
		// The attach button starts an ACTION_PICK for result, and receiveResult returns the
		// content Uri as if the user had picked it.
		Intent pick = shadowOf(msgs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(msgs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		final AlertDialog send = dialog();
		// The send dialog appears before the image is decoded, so the test waits until the preview
		// has a drawable.
		idleUntil(() -> ((ImageButton) send.findViewById(R.id.view_ib)).getDrawable() != null);
		assertEquals("Gala banner", ((EditText) send.findViewById(R.id.view_et)).getText().toString());
		ok(send);

		find(list(msgs), "Gala banner");
		// The messages of category 3, topic 3 are fetched again from the server; the newest one,
		// last in the list, is the one just posted.
		List<ForumMsg> now = messages("3", "3");
		ForumMsg posted = now.get(now.size() - 1);
		assertEquals("Gala banner", posted.getMsg());
		try (InputStream in = new URL(posted.getImgLink()).openStream()) {
			byte[] served = in.readAllBytes();
			assertTrue(served.length > 0);
			// The bytes the server serves must equal the temp_bitmap.png file the app wrote in its
			// files directory, so the upload sent that file unchanged.
			assertArrayEquals(Files.readAllBytes(new File(msgs.getFilesDir(), "temp_bitmap.png").toPath()), served);
		}
	}

	@Test
	public void floatingButtonPostsANewTopicThatIsFollowed() throws Exception {
		ActivityController<ForumTopicActivity> controller = category(3);
		ForumTopicActivity topics = controller.get();
		topics.findViewById(R.id.view_fab).performClick();
		Intent next = shadowOf(topics).getNextStartedActivity();
		assertEquals(ForumTopicInputActivity.class.getName(), next.getComponent().getClassName());
		final ForumTopicInputActivity input = Robolectric.buildActivity(ForumTopicInputActivity.class, next).setup().get();
		View form = ((DialogFragment) input.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) form.findViewById(R.id.view_et)).setText("Chess club tournament");
		form.findViewById(R.id.ok_btn).performClick();
		// The input activity finishes only after the server accepts the topic.
		idleUntil(() -> input.isFinishing());
		assertTrue(input.isFinishing());

		// Pausing and resuming the topics screen reloads its list, so the new topic appears.
		controller.pause().resume();
		RecyclerFragment list = list(topics);
		int at = find(list, "Chess club tournament");
		row(list, at).itemView.performClick();
		ForumTopic topic = shadowOf(topics).getNextStartedActivity().getParcelableExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL);
		assertEquals("4", topic.getCateId());
		// A followed topic is stored under the key c + category id + t + topic id; for example,
		// category 4 and topic 9 give c4t9.
		assertTrue(followed().contains("c4t" + topic.getId()));
	}

	@Test
	public void longPressSelectsTopicsToCopyDetailFollowAndDeleteOwn() throws Exception {
		// The topic is posted directly as the signed-in student, so it counts as the user's own.
		new Recorder().post("4", null, null, false, "Looking for a debate partner", ForumUtil.TOPIC_INPUT);
		ForumTopicActivity topics = category(3).get();
		RecyclerFragment list = list(topics);
		int own = find(list, "Looking for a debate partner"), other = find(list, "Debate club new members");

		row(list, own).itemView.performLongClick();
		Menu menu = mode(list).getMenu();
		// The delete item is visible only because the selected topic belongs to the user.
		assertTrue(menu.findItem(R.id.menu_delete).isVisible());
		menu.performIdentifierAction(R.id.menu_copy, 0);
		ClipboardManager clipboard = (ClipboardManager) topics.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts each selected title on the clipboard followed by a newline, and the action
		// mode then ends.
		assertEquals("Looking for a debate partner\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(mode(list));

		row(list, other).itemView.performLongClick();
		assertFalse(mode(list).getMenu().findItem(R.id.menu_delete).isVisible());
		mode(list).getMenu().performIdentifierAction(R.id.menu_detail, 0);
		assertEquals("Debate club new members", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
		assertTrue(message(dialog()), message(dialog()).startsWith("Started by WONG Siu Ming (G10D)"));

		row(list, other).itemView.performLongClick();
		mode(list).getMenu().performIdentifierAction(R.id.menu_noti, 0);
		ok(dialog());
		// Following topic 4 of category 4 stores the key c4t4 in the followed set.
		assertEquals(Collections.singleton("c4t4"), followed());
		// The topic's details are stored under its own key as numbered strings, with the title as
		// entry 0.
		assertTrue(prefs().getStringSet("c4t4", null).contains("0. Debate club new members"));
		row(list, other).itemView.performLongClick();
		mode(list).getMenu().performIdentifierAction(R.id.menu_noti, 0);
		// Choosing follow again on a topic already followed asks whether to turn notifications
		// off.
		assertEquals(topics.getString(R.string.forum_turn_off_noti_selected_detail), message(dialog()));
		ok(dialog());
		assertTrue(followed().isEmpty());

		row(list, own).itemView.performLongClick();
		mode(list).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		ok(dialog());
		// The deleted topic disappears only after the server answers and the list reloads, hence
		// the wait.
		idleUntil(() -> indexOf(list, "Looking for a debate partner") < 0);
		assertEquals(-1, indexOf(list, "Looking for a debate partner"));
		find(list, "Debate club new members");
	}

	@Test
	public void followSwitchInATopic() throws Exception {
		// (A topic whose creator has no class, e.g. a teacher, has no switch.)
		ForumMsgActivity msgs = topic(1, "Mock exam revision tips");
		// Category 2, topic 2 gives this key.
		String key = "c2t2";
		SwitchCompat follow = ((Toolbar) msgs.findViewById(R.id.view_toolbar)).getMenu().findItem(R.id.menu_noti).getActionView()
				.findViewById(R.id.view_switch);
		assertFalse(follow.isChecked());

		// The first click follows the topic with no dialog; the second click asks for confirmation
		// before it unfollows.
		follow.performClick();
		assertEquals(Collections.singleton(key), followed());
		assertTrue(prefs().getStringSet(key, null).contains("0. Mock exam revision tips"));

		follow.performClick();
		ok(dialog());
		assertTrue(followed().isEmpty());
		// Unfollowing removes the topic's details key as well as its entry in the followed set.
		assertFalse(prefs().contains(key));
	}

	@Test
	public void withoutTheAcknowledgementTheAcknowledgementScreenOpens() throws Exception {
		prefs().edit().putBoolean(SettingsUtil.AGREE_ACK, false).commit();
		MainActivity main = drawerForum();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(LoginActivity.EXTRA_SHOW_ACK, false));
		assertFalse(next.getBooleanExtra(LoginActivity.EXTRA_IS_SKIP, true));
		// Without the acknowledgement, the category list stays empty while LoginActivity is
		// started.
		assertEquals(0, list(main).getRecyclerAdapter().getItemCount());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		View ack = login.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		assertEquals(login.getString(R.string.login_ack_title), ((Toolbar) ack.findViewById(R.id.view_toolbar)).getTitle().toString());
		// In acknowledgement mode the form hides the id field and shows only the terms and a
		// checkbox.
		assertEquals(View.GONE, ack.findViewById(R.id.view_id).getVisibility());
		((CheckBox) ack.findViewById(R.id.view_checkBox)).setChecked(true);
		ack.findViewById(android.R.id.button1).performClick();
		assertTrue(prefs().getBoolean(SettingsUtil.AGREE_ACK, false));
	}

	@Test
	public void latestTopicsComeNewestFirst() throws Exception {
		final List<ForumTopic> latest = new ArrayList<>();
		new ForumLatestTopicJSONHandler(SID, new Handler.DoneListener<ArrayList<ForumTopic>>() {
			@Override
			public void doneHandling(ArrayList<ForumTopic> topics) {
				latest.addAll(topics);
			}
		});
		idleUntil(() -> !latest.isEmpty());
		// The latest-topics list holds between 4 and 10 entries.
		assertTrue(latest.size() >= 4 && latest.size() <= 10);
		// Each date must be the same as or earlier than the date before it, so the list runs from
		// newest to oldest.
		for (int i = 1; i < latest.size(); i++)
			assertFalse(latest.get(i).getDate().after(latest.get(i - 1).getDate()));
		assertTrue(latest.get(0).getCateName().length() > 0);
	}

	// ---- the rules ----

	@Test
	public void aMessageSendsTopicIdMsgAndAnonWhereATopicSendsItsName() throws Exception {
		Recorder msg = new Recorder();
		JSONObject posted = msg.post("3", "3", "Go Blue!", true, null, ForumUtil.MSG_INPUT);
		// A message writes topicId, msg and anon after the common fields, and no topic name.
		assertEquals(Arrays.asList("categoryId", "sid", "token", "topicId", "msg", "anon", "withImg"), new ArrayList<>(msg.fields.keySet()));
		// An anonymous message sends anon as 1.
		assertEquals("1", msg.fields.get("anon"));
		assertEquals("Go Blue!", posted.getString("msg"));
		assertEquals("Anonymous", posted.getString("name"));

		Recorder topic = new Recorder();
		posted = topic.post("3", null, null, false, "Sports day volunteers", ForumUtil.TOPIC_INPUT);
		// A new topic writes only its name after the common fields, with no topicId, msg or anon.
		assertEquals(Arrays.asList("categoryId", "sid", "token", "topic", "withImg"), new ArrayList<>(topic.fields.keySet()));
		assertEquals("Sports day volunteers", posted.getString("name"));
		assertEquals("3", posted.getString("categoryId"));
	}

	@Test
	public void onlyOwnMessagesCanBeDeleted() throws Exception {
		String own = new Recorder().post("4", "4", "Count me in", false, null, ForumUtil.MSG_INPUT).getString("id");
		ForumMsgActivity msgs = topic(3, "Debate club new members");
		RecyclerFragment list = list(msgs);
		row(list, find(list, "Count me in")).itemView.performLongClick();
		assertTrue(mode(list).getMenu().findItem(R.id.menu_delete).isVisible());
		row(list, find(list, "We meet every Tuesday in Room 204.")).itemView.performLongClick();
		assertFalse(mode(list).getMenu().findItem(R.id.menu_delete).isVisible());
		mode(list).finish();

		// The server hides another's message for no one.
		final List<String> answers = new ArrayList<>();
		Response.Listener<String> answer = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				answers.add(response);
			}
		};
		// Message 7 belongs to another user, while own is the id of the message the test just
		// posted.
		ForumUtil.delete(SID, "4", null, "7", "msg", answer);
		ForumUtil.delete(SID, "4", null, own, "msg", answer);
		// After the first answer, the test waits 300 ms more and idles the looper so that a second
		// answer would also have arrived; exactly one must have been delivered.
		idleUntil(() -> !answers.isEmpty());
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, answers.size());
		List<String> left = new ArrayList<>();
		for (ForumMsg m : messages("4", "4")) left.add(m.getId());
		// The server kept the other user's message and removed only the user's own.
		assertTrue(left.contains("7"));
		assertFalse(left.contains(own));
	}

	@Test
	public void followNotiKeepsOneEntryPerFollowedTopic() {
		Context app = RuntimeEnvironment.getApplication();
		// The last argument is the key; the eight values before it are stored under that key.
		ForumUtil.addToSP(app, "Topic A", "dbs180002", "WONG Siu Ming", "G10D", "01/12/26 09:00:00", "General", "7", "1", "c1t7");
		ForumUtil.addToSP(app, "Topic B", "ltw", "LEE Tak Wing", "", "02/12/26 10:00:00", "Sports", "9", "3", "c3t9");
		assertEquals(new HashSet<>(Arrays.asList("c1t7", "c3t9")), followed());
		// The stored set prefixes each value with its index, so an unordered string set still
		// keeps each field's position; for example, the title becomes "0. Topic A".
		assertEquals(new HashSet<>(Arrays.asList("0. Topic A", "1. dbs180002", "2. WONG Siu Ming", "3. G10D", "4. 01/12/26 09:00:00",
				"5. General", "6. 7", "7. 1")), prefs().getStringSet("c1t7", null));

		ForumUtil.removeFromSP(app, "c1t7");
		assertEquals(Collections.singleton("c3t9"), followed());
		// removeFromSP drops both the key from the followed set and the details stored under it,
		// and leaves other topics untouched.
		assertFalse(prefs().contains("c1t7"));
		assertTrue(prefs().contains("c3t9"));
	}

	// ---- failures, and leaving before an answer ----

	@Test
	public void categoriesWithoutConnectionStopTheSpinnerAndLoadOnResume() throws Exception {
		// The active network is removed before the screen is built, so the very first load finds
		// no connection.
		NetworkInfo net = connection(null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAG_FORUM)).setup();
		SwipeRefreshFragment cates = (SwipeRefreshFragment) list(main.get());
		// With no connection, the spinner is already off right after setup(), with no waiting.
		assertFalse(cates.isRefreshing());
		connection(net);
		// Once the connection is back, pausing and resuming loads the categories again.
		main.pause().resume();
		assertEquals("General", title(cates, 0));
	}

	@Test
	public void categoriesThatCannotLoadStopTheSpinner() throws Exception {
		unreachable(true);
		final SwipeRefreshFragment cates = (SwipeRefreshFragment) list(drawerForum());
		// With the proxy at a closed port, the request fails, and the spinner must stop once the
		// failure is handled.
		idleUntil(() -> !cates.isRefreshing());
		assertFalse(cates.isRefreshing());
	}

	@Test
	public void messagesRefreshWithoutConnectionStopsTheSpinner() throws Exception {
		ForumMsgActivity msgs = topic(0, "Welcome to the school forum");
		SwipeRefreshFragment list = (SwipeRefreshFragment) list(msgs);
		find(list, "Thanks, looking forward to it!");
		connection(null);
		shadowOf(msgs).clickMenuItem(R.id.menu_refresh);
		// A refresh without a connection is refused at once, so the spinner is checked without
		// idling.
		assertFalse(list.isRefreshing());
	}

	@Test
	public void messagesThatCannotReloadStopTheSpinnerAndStay() throws Exception {
		ForumMsgActivity msgs = topic(1, "Mock exam revision tips");
		final SwipeRefreshFragment list = (SwipeRefreshFragment) list(msgs);
		int at = find(list, "Does anyone have the chemistry notes?");
		unreachable(true);
		shadowOf(msgs).clickMenuItem(R.id.menu_refresh);
		idleUntil(() -> !list.isRefreshing());
		assertFalse(list.isRefreshing());
		// After the failed reload, the row stays at the same position, so the list was kept rather
		// than cleared.
		assertEquals(at, indexOf(list, "Does anyone have the chemistry notes?"));
	}

	@Test
	public void latestTopicsThatCannotLoadReachTheListener() throws Exception {
		unreachable(true);
		final List<ArrayList<ForumTopic>> answers = new ArrayList<>();
		// The method reference serves as the listener; a failed load delivers a single null
		// instead of a list.
		new ForumLatestTopicJSONHandler(SID, answers::add);
		idleUntil(() -> !answers.isEmpty());
		assertEquals(Collections.singletonList(null), answers);
	}

	@Test
	public void aMessageThatCannotBeSentGivesTheButtonBackAndSaysSo() throws Exception {
		ForumMsgActivity msgs = topic(0, "Welcome to the school forum");
		((EditText) list(msgs).getFooterView().findViewById(R.id.view_et)).setText("Lost on the way");
		final View send = list(msgs).getFooterView().findViewById(R.id.view_btn);
		unreachable(true);
		send.performClick();
		// The send button is hidden while a post is in flight and shown again when it fails.
		idleUntil(() -> send.getVisibility() == View.VISIBLE);
		// The failure text is looked for anywhere in the activity's window.
		assertTrue(shows(msgs.getWindow().getDecorView(), "Message not sent"));
	}

	@Test
	public void aTopicThatCannotBePostedGivesTheFormBack() throws Exception {
		ForumTopicInputActivity input = topicForm().get();
		DialogFragment dialog = (DialogFragment) input.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getView().findViewById(R.id.view_et)).setText("Lost topic");
		final View ok = dialog.getView().findViewById(R.id.ok_btn);
		unreachable(true);
		ok.performClick();
		idleUntil(() -> ok.getVisibility() == View.VISIBLE);
		// A failed post keeps the form open, so the text can be sent again.
		assertFalse(input.isFinishing());
		assertTrue(shows(dialog.getDialog().getWindow().getDecorView(), input.getString(R.string.forum_topic_input_error_toast)));
	}

	@Test
	public void aRecreatedTopicFormShowsOneDialog() {
		int forms = 0;
		// recreate() rebuilds the activity as a configuration change does, and the restored
		// activity must hold exactly one ForumTopicInputFragment.
		for (Fragment f : topicForm().recreate().get().getSupportFragmentManager().getFragments())
			if (f instanceof ForumTopicInputFragment) forms++;
		assertEquals(1, forms);
	}

	@Test
	public void aChineseMessageKeepsItsText() throws Exception {
		// The escaped text goes through the real upload and is read back from the server, so it
		// must come back unchanged.
		new Recorder().post("3", "3", "\u904b\u52d5\u6703\u52a0\u6cb9", false, null, ForumUtil.MSG_INPUT);
		List<ForumMsg> now = messages("3", "3");
		assertEquals("\u904b\u52d5\u6703\u52a0\u6cb9", now.get(now.size() - 1).getMsg());
	}

	@Test
	public void aRefreshKeepsTheSelectionOnItsTopics() throws Exception {
		ActivityController<ForumTopicActivity> topics = category(3);
		RecyclerFragment list = list(topics.get());
		// A row is selected, then a new topic is posted and the list is reloaded while the action
		// mode is still open.
		row(list, find(list, "Debate club new members")).itemView.performLongClick();
		new Recorder().post("4", null, null, false, "Model UN trip", ForumUtil.TOPIC_INPUT);
		topics.pause().resume();
		find(list, "Model UN trip");
		mode(list).getMenu().performIdentifierAction(R.id.menu_copy, 0);
		ClipboardManager clipboard = (ClipboardManager) topics.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the topic selected before the reload is copied, not the new one or a row that moved
		// into its place.
		assertEquals("Debate club new members\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void leavingBeforeADeleteIsAnsweredIsNoCrash() throws Exception {
		new Recorder().post("4", null, null, false, "Swap chess sets", ForumUtil.TOPIC_INPUT);
		ActivityController<ForumTopicActivity> topics = category(3);
		RecyclerFragment list = list(topics.get());
		row(list, find(list, "Swap chess sets")).itemView.performLongClick();
		mode(list).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		AppController.getInstance().getRequestQueue().stop(); // the answer comes after the user has left
		ok(dialog());
		// The activity is destroyed while the request queue is still stopped, so the answer can
		// only arrive afterwards.
		topics.pause().stop().destroy();
		AppController.getInstance().getRequestQueue().start();
		// The loop idles for about two seconds in 50 ms steps so the delayed answer is delivered;
		// the test passes if nothing throws.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void leavingBeforeAMessageIsAnsweredIsNoCrash() throws Exception {
		ActivityController<ForumMsgActivity> msgs = Robolectric.buildActivity(ForumMsgActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForumMsgActivity.class)
				.putExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL, new ForumTopic("1", "Welcome to the school forum", "1", "General"))).setup();
		((EditText) list(msgs.get()).getFooterView().findViewById(R.id.view_et)).setText("Bye for now");
		List<Runnable> post = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(post::add); // the post is answered after the user has left
		list(msgs.get()).getFooterView().findViewById(R.id.view_btn).performClick();
		msgs.pause().stop().destroy();
		// The send task that was held back runs only now, after the activity is gone; get(0)
		// throws if the click queued nothing.
		post.get(0).run();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void closingTheTopicFormBeforeItIsAnsweredIsNoCrash() throws Exception {
		ActivityController<ForumTopicInputActivity> form = topicForm();
		View view = ((DialogFragment) form.get().getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) view.findViewById(R.id.view_et)).setText("Never mind");
		List<Runnable> post = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(post::add); // the post is answered after the user has left
		view.findViewById(R.id.ok_btn).performClick();
		form.pause().stop().destroy();
		// The post task that was held back runs after the form has been destroyed.
		post.get(0).run();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void anImageFromAProviderWithoutAFilePathIsSent() throws Exception {
		ForumMsgActivity msgs = topic(2, "Swimming gala photos");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://hk.edu.lorsatix.test.cloud/images/7");
		RoboCursor cursor = new RoboCursor();
		// The cursor offers only a display name and no _data path, so the app has to read the
		// image through the content resolver's stream.
		cursor.setColumnNames(Collections.singletonList("_display_name"));
		cursor.setResults(new Object[][] { { "gala.png" } });
		shadowOf(msgs.getContentResolver()).setCursor(uri, cursor);
		// Each time the Uri is opened, the supplier returns a fresh stream of the same PNG bytes.
		shadowOf(msgs.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

		((EditText) list(msgs).getFooterView().findViewById(R.id.view_et)).setText("From the cloud");
		list(msgs).getFooterView().findViewById(R.id.view_attach).performClick();
		shadowOf(msgs).receiveResult(shadowOf(msgs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		final AlertDialog send = dialog();
		idleUntil(() -> ((ImageButton) send.findViewById(R.id.view_ib)).getDrawable() != null);
		ok(send);
		find(list(msgs), "From the cloud");
	}

	@Test
	public void okBeforeThePickedImageIsDecodedIsNoCrash() throws Exception {
		ForumMsgActivity msgs = topic(2, "Swimming gala photos");
		Uri uri = Uri.parse("content://hk.edu.lorsatix.test.gallery/images/43");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Collections.singletonList("_data"));
		// The cursor names a file in the cache directory that this test never writes.
		cursor.setResults(new Object[][] { { new File(msgs.getCacheDir(), "big.png").getAbsolutePath() } });
		shadowOf(msgs.getContentResolver()).setCursor(uri, cursor);
		// The replaced executor drops every task, so the decode never runs and the preview stays
		// empty.
		ShadowPausedAsyncTask.overrideExecutor(decode -> { }); // the decode is still running when OK is pressed
		list(msgs).getFooterView().findViewById(R.id.view_attach).performClick();
		shadowOf(msgs).receiveResult(shadowOf(msgs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Pressing OK while the image is still undecoded must not throw.
		ok(dialog());
	}
}
