/*
 * Starts PushListenerService with intents shaped like GCM messages and checks what the
 * notification manager holds afterwards. Forum messages for followed topics build a single
 * notification, id 77, whose text and actions change with the number of messages and topics. Its
 * actions are PendingIntents for ForumNotiService, run here by hand, which unfollow a topic or
 * mark all read through shared preferences. Other tests cover a message arriving while its topic
 * is open, news pushes that each get their own dialog, and registering the push token with the
 * server, including over https only and when the server is unreachable.
 */
package hk.edu.lorsatix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceIDListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.app.DialogActivity;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.PushUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.ForumNotiService;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.msg.ForumMsgFragment;
import hk.edu.lorsatix.forum.topic.ForumTopic;
import stubserver.Users;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the forum notification and its actions, the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = SettingsUtil.getSharedPreference(app);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void signedInFollowingTwoTopics() {
		// Signs in a sid and follows two topics, c1t1 and c2t2. forum() names a topic by category
		// and topic number, so forum("1", "1", ...) posts to c1t1.
		sp.edit().putBoolean("prefs_new_2", true).putString("eclass.sid", "dbs180001")
				.putStringSet("follow_noti", new HashSet<>(Arrays.asList("c1t1", "c2t2"))).commit();
	}

	/** Delivers a GCM message as Play services starts the listener: "from" and the data as extras. */
	private static void push(String... kv) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender");
		// Arguments are read as key, value pairs, so every call passes an even number of them.
		for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
		// The message is delivered while the command is started, so the notification can be
		// checked right after the call.
		Robolectric.buildService(PushListenerService.class, i).create().startCommand(0, 1);
	}

	private static void forum(String cate, String topic, String sid, String msg) {
		// Only the category, topic, sender sid and message vary; the sender's name is always Name
		// plus the sid, e.g. Name dbs180002.
		push("from_service", "forum", "cate", cate, "topic", topic, "sid", sid, "name", "Name " + sid, "class", "G10D",
				"msg", msg, "image", "", "timestamp", "2026-12-17 10:00:00", "msgId", "99",
				"cateName", "Cate" + cate, "topicName", "Topic" + topic);
	}

	private Notification forumNoti() {
		// The forum notification always uses id 77; null means it was cancelled or never shown.
		return shadowOf(nm).getNotification(77);
	}

	/** Sends a notification's PendingIntent and runs the service it started. */
	private void send(PendingIntent pi) throws Exception {
		pi.send();
		Intent i = null;
		// Drains the started services and keeps the last one, which is the one pi.send just
		// started.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) i = next;
		assertEquals(ForumNotiService.class.getName(), i.getComponent().getClassName());
		Robolectric.buildService(ForumNotiService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void forumPushShowsFollowedTopicAndItsActionsWork() throws Exception {
		forum("1", "1", "dbs180002", "Hello all");
		Notification n = forumNoti();
		// For one message in one topic, the title is category/topic and the text is sender :
		// message.
		assertEquals("Cate1/Topic1", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Name dbs180002 : Hello all", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A single topic gets two actions; index 1 is unfollow, used below.
		assertEquals(2, n.actions.length);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ForumMsgActivity.class.getName(), open.getComponent().getClassName());
		ForumTopic t = open.getParcelableExtra("hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_PARCEL");
		assertEquals("Topic1", t.getName());
		assertEquals("Cate1", t.getCateName());

		// Unfollow: the notification goes and so does the follow.
		send(n.actions[1].actionIntent);
		assertNull(forumNoti());
		assertFalse(sp.getStringSet("follow_noti", null).contains("c1t1"));
		// Unfollow also removes the topic's message counter, stored under forum plus the topic
		// key.
		assertFalse(sp.contains("forumc1t1"));
	}

	@Test
	public void countsPerTopicAndOneOrManyTopics() throws Exception {
		forum("1", "1", "dbs180002", "First");
		forum("1", "1", "dbs180003", "Second");
		// Each message in a followed topic adds one to that topic's counter.
		assertEquals(2, sp.getInt("forumc1t1", 0));
		Notification n = forumNoti();
		// With two messages in one topic, the text becomes a count and the lines list the messages
		// newest first.
		assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("Name dbs180003 : Second", lines[0].toString());
		assertEquals("Name dbs180002 : First", lines[1].toString());
		// The delete intent reaches the service as well.
		assertTrue(shadowOf(n.deleteIntent).isServiceIntent());

		// Skipped: one's own message, a topic not followed, the topic open on screen.
		forum("2", "2", "dbs180001", "Mine");
		// Topic c3t9 is not among the follows set before each test.
		forum("3", "9", "dbs180002", "Not followed");
		// Marks c2t2 as the topic open on screen for the next push only, then clears it again.
		sp.edit().putString("current_cate", "2").putString("current_topic", "2").commit();
		forum("2", "2", "dbs180002", "Open now");
		sp.edit().remove("current_cate").remove("current_topic").commit();
		// Only c1t1 is recorded as having new messages, so all three pushes above were skipped.
		assertEquals(new HashSet<>(Arrays.asList("c1t1")), sp.getStringSet("forum_new_topic", null));

		forum("2", "2", "dbs180002", "Other topic");
		n = forumNoti();
		// With a second topic, the title counts all three messages and the text adds the number of
		// topics.
		assertEquals("3 new messages", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("3 new messages in 2 topics", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Only one action remains, mark all read, at index 0.
		assertEquals(1, n.actions.length);
		assertTrue(shadowOf(n.deleteIntent).isServiceIntent());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// A notification spanning several topics opens MainActivity on the forum fragment rather
		// than a single topic.
		assertEquals(MainActivity.FRAG_FORUM, open.getIntExtra(MainActivity.EXTRA_FRAGMENT, -1));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.view_content) instanceof ForumCateFragment);

		// Mark all read: every topic's messages go, the follows stay.
		send(n.actions[0].actionIntent);
		assertNull(forumNoti());
		// Mark all read removes the per-topic counters and the new-topic set, but leaves
		// follow_noti intact.
		assertFalse(sp.contains("forumc2t2") || sp.contains("forum_new_topic"));
		assertTrue(sp.getStringSet("follow_noti", null).contains("c2t2"));
	}

	private static boolean shows(View v, String text) {
		// Searches the view tree depth first for any TextView whose text contains the given
		// string.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void openTopicGetsTheMessageThroughItsBroadcast() throws Exception {
		Intent i = new Intent(app, ForumMsgActivity.class).putExtra("hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_PARCEL",
				new ForumTopic("1", "Welcome to the school forum", "1", "General"));
		ForumMsgActivity a = Robolectric.buildActivity(ForumMsgActivity.class, i).setup().get();
		final RecyclerView list = ((ForumMsgFragment) a.getSupportFragmentManager().findFragmentById(R.id.view_content)).getRecyclerView();
		// Waits for the topic's existing messages to load, so the count taken before the push is
		// stable.
		idleUntil(() -> list.getAdapter().getItemCount() > 0);
		int before = list.getAdapter().getItemCount();
		forum("1", "1", "dbs180002", "Live message");
		shadowOf(getMainLooper()).idle();
		// With the topic open, no notification is posted; the message is added to the list
		// instead, as one more row.
		assertNull(forumNoti());
		assertEquals(before + 1, list.getAdapter().getItemCount());
		assertTrue(shows(list, "Live message"));
	}

	@Test
	public void eachNewsPushOpensItsOwnDialog() throws Exception {
		for (String text : new String[] {"Open day", "Typhoon signal"})
			push("from_service", "sdg_news", "title", text, "subtitle", text, "poptitle", text, "popsubtitle", text + " text");
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// A later push must not cancel an earlier one's intent: sending a cancelled one throws.
			n.contentIntent.send();
			Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			shadowOf(getMainLooper()).idle();
			// The dialog must show the popsubtitle of that notification's own push, which is its
			// title plus " text".
			assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), n.extras.getString(Notification.EXTRA_TITLE) + " text"));
		}
	}

	@Test
	public void tokenRefreshRegistersAgain() throws Exception {
		Robolectric.buildService(PushInstanceIDListenerService.class, new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH))
				.create().startCommand(0, 1);
		// Waits until a token is stored and the server's PUSH map holds it, then checks it was
		// registered under the signed-in sid.
		idleUntil(() -> !sp.getString("registration_id", "").isEmpty() && Users.PUSH.containsKey(sp.getString("registration_id", "")));
		assertEquals("dbs180001", Users.PUSH.get(sp.getString("registration_id", "")).get("sid"));
	}

	@Test
	public void registrationGoesOverHttps() throws Exception {
		// Clears the plain http proxy so that only https requests reach the server; it is restored
		// in finally.
		String proxy = System.clearProperty("http.proxyHost"); // plain http no longer reaches the server
		try {
			PushUtil.registerInBackground(app);
			idleUntil(() -> Users.PUSH.containsKey(sp.getString("registration_id", "")));
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		assertEquals("dbs180001", Users.PUSH.get(sp.getString("registration_id", "")).get("sid"));
	}

	@Test
	public void failedRegistrationKeepsNoToken() throws Exception {
		final boolean[] done = {false};
		// Notes when the register.php request finishes, successfully or not, because there is no
		// token to wait for.
		AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> done[0] |= r.getUrl().contains("register.php"));
		String proxy = System.clearProperty("https.proxyHost"); // the server cannot be reached
		try {
			PushUtil.registerInBackground(app);
			idleUntil(() -> done[0]);
		} finally {
			System.setProperty("https.proxyHost", proxy);
		}
		assertTrue(done[0]);
		// A failed registration leaves the stored registration id empty.
		assertEquals("", PushUtil.getRegistrationId(app));
	}
}
