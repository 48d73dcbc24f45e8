/*
 * Plays the watch's side of the phone's WearableAPIService by handing it MessageEvents built by
 * event(). Before the service starts, a forum topic is saved under key "c1t1" and MainActivity is
 * started so its preference sync runs with no watch present. The test then sends four paths in
 * turn. The open path must start ForumMsgActivity on that topic. The reply path must post a
 * message, which posted() reads back from the server. The unfollow path must drop the key, and the
 * delete path must cancel a shown notification.
 */
package hk.edu.lorsatix.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.ServerTest;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.msg.ForumMsg;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.msg.ForumMsgJSONHandler;
import hk.edu.lorsatix.forum.topic.ForumTopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's side of the watch: preferences synced on start, and the watch's messages. */
@RunWith(RobolectricTestRunner.class)
public class WearableAPIServiceTest extends ServerTest {
	/**
	 * The event carries a fixed request id 0 and source "watch", and its payload is the UTF-8
	 * bytes of data.
	 */
	private static MessageEvent event(final String path, final String data) {
		return new MessageEvent() {
			public int getRequestId() {
				return 0;
			}

			public String getPath() {
				return path;
			}

			public byte[] getData() {
				return data.getBytes(StandardCharsets.UTF_8);
			}

			public String getSourceNodeId() {
				return "watch";
			}
		};
	}

	/** Whether topic 1 of category 1 on the server holds that message (read as the app reads it). */
	private static boolean posted(final String msg) throws Exception {
		final List<Boolean> found = new ArrayList<>();
		// Loads topic 1 of category 1 as dbs180001 with the app's own handler. The answer is true
		// if any message matches both text and sender.
		new ForumMsgJSONHandler("1", "1", "dbs180001", new XMLHandlerVolley.DoneListener<ForumMsg>() {
			public void xmlDoneHandling(ArrayList<ForumMsg> items) {
				boolean f = false;
				for (ForumMsg m : items) f |= m.getMsg().equals(msg) && m.getSid().equals("dbs180001");
				found.add(f);
			}
		});
		idleUntil(() -> !found.isEmpty());
		// Only the first callback's answer is returned.
		return found.get(0);
	}

	@Test
	public void watchRepliesOpensUnfollowsAndDismisses() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = SettingsUtil.getSharedPreference(app);
		sp.edit().putBoolean("prefs_new_2", true).putString("eclass.sid", "dbs180001").commit();
		// Saves the topic under key "c1t1", which the open, reply and unfollow payloads name.
		ForumUtil.addToSP(app, "Welcome to the school forum", "ltw", "LEE Tak Wing", "", "Dec 1, 2026", "General", "1", "1", "c1t1");
		// The start syncs the preferences to a watch; with none there it goes on.
		Robolectric.buildActivity(MainActivity.class).setup();

		// create() runs only onCreate; each message is delivered by a direct onMessageReceived
		// call.
		WearableAPIService s = Robolectric.buildService(WearableAPIService.class).create().get();
		s.onMessageReceived(event("/fromwearable/forum_open", "c1t1"));
		Intent open = shadowOf(s).getNextStartedActivity();
		// The extra key must match the one ForumMsgActivity reads, or the topic would arrive null.
		ForumTopic t = open.getParcelableExtra("hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_PARCEL");
		assertEquals("Welcome to the school forum", t.getName());
		assertEquals("General", t.getCateName());
		ForumMsgActivity a = Robolectric.buildActivity(ForumMsgActivity.class, open).setup().get();
		assertEquals("Welcome to the school forum", a.getTitle().toString());

		// The reply payload is the topic key, a colon, then the message text.
		s.onMessageReceived(event("/fromwearable/forum_reply_msg", "c1t1:Sent from my watch"));
		boolean replied = false;
		// Posting runs in the background, so the topic is read up to 20 times, each read waiting
		// for its own response.
		for (int i = 0; i < 20 && !replied; i++) replied = posted("Sent from my watch");
		assertTrue(replied);

		s.onMessageReceived(event("/fromwearable/forum_unfollow", "c1t1"));
		// The "follow_noti" set must still exist but no longer hold "c1t1".
		assertFalse(sp.getStringSet("follow_noti", null).contains("c1t1"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 77 is posted directly, and the empty "forum_delete" payload must cancel it.
		nm.notify(77, new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_noti_forum).setContentTitle("new").build());
		s.onMessageReceived(event("/fromwearable/forum_delete", ""));
		assertNull(shadowOf(nm).getNotification(77));
	}
}
