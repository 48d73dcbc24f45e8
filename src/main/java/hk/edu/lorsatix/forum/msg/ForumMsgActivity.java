package hk.edu.lorsatix.forum.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.Util;
import hk.edu.lorsatix.forum.ForumNotiService;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.topic.ForumTopic;

/**
 * The ForumMsgActivity class represents an activity to show a forum topic and its conversations
 */
public class ForumMsgActivity extends BaseActivity {
	/**
	 * The key of the shared preference to store the current opened forum category.
	 */
	public static final String PREFS_CURRENT_CATE = "current_cate";
	/**
	 * The key of the shared preference to store the current opened forum topic.
	 */
	public static final String PREFS_CURRENT_TOPIC = "current_topic";
	/**
	 * The intent action for receiving new messages' broadcast.
	 */
	public static final String ACTION_NEW_FORUM_MSG = "hk.edu.lorsatix.NEW_FORUM_MSG";
	private BroadcastReceiver broadcastReceiver;
	private SharedPreferences.Editor editor;

	/**
	 * Clears the notification of the current opened topic.
	 */
	private void clearNoti() {
		ForumTopic topic = getIntent()
				.getParcelableExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL);
		startService(new Intent(ForumMsgActivity.this, ForumNotiService.class)
				.setAction(ForumNotiService.ACTION_DONE)
				.putExtra(ForumNotiService.EXTRA_CATE_ID, topic.getCateId())
				.putExtra(ForumNotiService.EXTRA_TOPIC_ID, topic.getId()));
	}

	/**
	 * Setup the activity from the intent extras. Setup the fragment ForumMsgFragment for this activity. Register a
	 * broadcast receiver to get new ForumMsg. Setup the toolbar color to the given color.
	 * 
	 * @param savedInstanceState
	 *            a bundle for instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);

		final ForumTopic topic = getIntent()
				.getParcelableExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL);
		setTitle(topic.getName());
		getSupportActionBar().setSubtitle(topic.getCateName());

		if (Util.getTablet(this)) {
			findViewById(R.id.view_toolbar).setMinimumHeight(
					getResources().getDimensionPixelOffset(R.dimen.action_bar_size_2x));
		}

		if (savedInstanceState == null) {
			ForumMsgFragment fragment = new ForumMsgFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.view_content, fragment).commit();
		}

		if (getIntent().getExtras().containsKey(ForumCateFragment.EXTRA_COLOR)) {
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getIntent().getIntExtra(ForumCateFragment.EXTRA_COLOR,
							ContextCompat.getColor(this, R.color.dbs_blue))));

			if (!Util.getTablet(this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					float[] hsv = new float[3];
					Color.colorToHSV(
							getIntent().getIntExtra(ForumCateFragment.EXTRA_COLOR,
									ContextCompat.getColor(this, R.color.dbs_blue)), hsv);
					hsv[2] *= 0.6f;
					getWindow().setStatusBarColor(Color.HSVToColor(hsv));
				}
			}
		}

		findViewById(R.id.view_fab).setVisibility(View.GONE);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int topicId = Integer.parseInt(intent.getStringExtra("topic"));
				int cateId = Integer.parseInt(intent.getStringExtra("cate"));
				if (topicId == Integer.parseInt(topic.getId())
						&& cateId == Integer.parseInt(topic.getCateId())) {
					clearNoti();
					ForumMsgFragment fragment = (ForumMsgFragment) getSupportFragmentManager()
							.findFragmentById(R.id.view_content);
					fragment.addNewMsg(intent.getStringExtra("msgId"), intent.getStringExtra("sid"),
							intent.getStringExtra("name"), intent.getStringExtra("class"),
							intent.getStringExtra("msg"), intent.getStringExtra("image"),
							intent.getStringExtra("timestamp"));
				}
			}
		};
	}

	/**
	 * Setup the options item of the toolbar. Back to last activity if back button is clicked.
	 * 
	 * @param item
	 *            the menu item
	 * @return
	 * 		true if the option item is selected, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, parentActivityIntent) || isTaskRoot()) {
				// We need to create a new task stack which means insert the back stack
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(parentActivityIntent)
						.startActivities();
			} else {
				// We can navigate up
				NavUtils.navigateUpTo(this, parentActivityIntent);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Clear the current topic preferences and unregister the broadcast receiver.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		editor = SettingsUtil.getSharedPreference(this).edit();
		editor.remove(PREFS_CURRENT_CATE);
		editor.remove(PREFS_CURRENT_TOPIC);
		editor.apply();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Store the current topic preferences, register the broadcast receiver and clear the notification.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ForumTopic topic = getIntent()
				.getParcelableExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL);
		editor = SettingsUtil.getSharedPreference(this).edit();
		editor.putString(PREFS_CURRENT_CATE, topic.getCateId());
		editor.putString(PREFS_CURRENT_TOPIC, topic.getId());
		editor.apply();
		IntentFilter intentFilter = new IntentFilter(ACTION_NEW_FORUM_MSG);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
		clearNoti();
	}
}
