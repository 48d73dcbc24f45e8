package hk.edu.lorsatix.forum;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.push.PushListenerService;

import java.util.HashSet;
import java.util.Set;

/**
 * Clears the new forum messages that PushListenerService keeps for the followed-topic notification
 * (77), then redraws or cancels that notification.
 * <ul>
 * <li>ACTION_DONE (mark done; ForumMsgActivity on opening a topic): one topic's new messages.</li>
 * <li>ACTION_NOTI_DELETE (the notification's unfollow action and its swipe-away): the same, and the
 * topic is unfollowed.</li>
 * <li>ACTION_DONE_ALL, ACTION_NOTI_ALL_DELETE (the summary of several topics): every topic's new
 * messages; the follows stay.</li>
 * </ul>
 * One topic is given by EXTRA_CATE_ID and EXTRA_TOPIC_ID.
 */
public class ForumNotiService extends Service {
	public static final String ACTION_DONE = "hk.edu.lorsatix.done";
	public static final String ACTION_DONE_ALL = "hk.edu.lorsatix.doneall";
	public static final String ACTION_NOTI_DELETE = "hk.edu.lorsatix.notidelete";
	public static final String ACTION_NOTI_ALL_DELETE = "hk.edu.lorsatix.notialldelete";
	public static final String EXTRA_CATE_ID = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_CATE_ID";
	public static final String EXTRA_TOPIC_ID = "hk.edu.lorsatix.forum.cate.ForumCateFragment.EXTRA_TOPIC_ID";

	/**
	 * Removes the keys PushListenerService wrote for one topic ("c" + cate + "t" + topic): the
	 * count, the names, and each message's fields, numbered from 1 to the count.
	 */
	private static void clearTopic(SharedPreferences sp, SharedPreferences.Editor editor, String fullkey) {
		int count = sp.getInt("forum" + fullkey, 0);
		for (int i = 1; i <= count; i++) {
			String key = fullkey + "c" + i;
			editor.remove("forumMSG" + key).remove("forumIMAGE" + key).remove("forumCLASS" + key)
					.remove("forumSID" + key).remove("forumNAME" + key).remove("forumTIMESTAMP" + key);
		}
		editor.remove("forum" + fullkey).remove("forumCNAME" + fullkey).remove("forumTNAME" + fullkey);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		SharedPreferences sp = SettingsUtil.getSharedPreference(this);
		SharedPreferences.Editor editor = sp.edit();
		// copy: the set returned by getStringSet must not be modified in place
		Set<String> topics = new HashSet<>(sp.getStringSet(SettingsUtil.PREFS_FORUM_NEW_TOPIC, new HashSet<String>()));

		if (ACTION_DONE.equals(action) || ACTION_NOTI_DELETE.equals(action)) {
			String fullkey = "c" + intent.getStringExtra(EXTRA_CATE_ID) + "t" + intent.getStringExtra(EXTRA_TOPIC_ID);
			clearTopic(sp, editor, fullkey);
			topics.remove(fullkey);
			editor.putStringSet(SettingsUtil.PREFS_FORUM_NEW_TOPIC, topics).apply();
			if (ACTION_NOTI_DELETE.equals(action))
				ForumUtil.removeFromSP(this, fullkey);
		} else if (ACTION_DONE_ALL.equals(action) || ACTION_NOTI_ALL_DELETE.equals(action)) {
			for (String fullkey : topics)
				clearTopic(sp, editor, fullkey);
			editor.remove(SettingsUtil.PREFS_FORUM_NEW_TOPIC).apply();
		}

		PushListenerService.updateForumSummaryNoti(this, null);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
