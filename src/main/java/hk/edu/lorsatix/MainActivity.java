/*
 * Hosts the app's main screen: a navigation drawer that swaps one content fragment at a time.
 * onCreate migrates stored preferences by version, starts push registration, silent login, widget
 * refresh and wear sync, builds every fragment, and picks the first fragment from the intent extra
 * or falls back to home. Drawer taps go through a 300 ms delayed selectItem call. onResume
 * rebuilds drawer item visibility and the header from shared preferences on every return, so login
 * changes show up. The header background is picked at random once and kept across recreation
 * through the saved-state bundle.
 */
package hk.edu.lorsatix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import hk.edu.lorsatix.about.AboutFragment;
import hk.edu.lorsatix.admin.booking.BookingFragment;
import hk.edu.lorsatix.admin.ears.EARSClassFragment;
import hk.edu.lorsatix.admin.ears.EARSEventFragment;
import hk.edu.lorsatix.app.BaseActivity;
import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.calendar.CalendarFragment;
import hk.edu.lorsatix.canteen.CanteenFragment;
import hk.edu.lorsatix.circulars.CircularsFragment;
import hk.edu.lorsatix.classmates.SchoolmatesFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.PushUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.dbsandroidlibrary.widget.CircleNetworkImageView;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.home.HomeFragment;
import hk.edu.lorsatix.mail.NewMailFragment;
import hk.edu.lorsatix.profile.ProfileActivity;
import hk.edu.lorsatix.pv.PVFragment;
import hk.edu.lorsatix.remedial.RemedialFragment;
import hk.edu.lorsatix.rules.RulesFragment;
import hk.edu.lorsatix.settings.SettingsActivity;
import hk.edu.lorsatix.settings.login.LoginActivity;
import hk.edu.lorsatix.settings.login.LoginHandler;
import hk.edu.lorsatix.status.StatusJSONHandler;
import hk.edu.lorsatix.teachers.TeacherFragment;
import hk.edu.lorsatix.timetable.TimetableFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MainActivity extends BaseActivity {
	/**
	 * Values read from the EXTRA_FRAGMENT intent extra; selectItem handles each in the same case
	 * as its matching drawer item.
	 */
	public static final int FRAG_FORUM = 1000, FRAG_TIMETABLE = 1001; // Intent codes for what fragment to show by default
	/**
	 * EXTRA_HEADER_RES is also the key for the header background in the saved-instance bundle.
	 */
	public static final String EXTRA_FRAGMENT = "fragmenttoshow", EXTRA_HEADER_RES = "header res";
	
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private NavigationView mDrawerList;
	private RelativeLayout mDrawerListHeader;
	private CharSequence mTitle;
	/**
	 * Drawable id for the header background; also passed to ProfileActivity so the profile screen
	 * uses the same picture.
	 */
	private int mDrawerHeaderRes;
	/**
	 * The fragment fields are created in onCreate and reused on every switch, so going back to an
	 * item shows the same object rather than a new one.
	 */
	private NewMailFragment mailFragment;
	private CalendarFragment calendarFragment;
	private PVFragment pvFragment;
	private TimetableFragment timetableFragment;
	private RulesFragment rulesFragment;
	private TeacherFragment teacherFragment;
	private AboutFragment aboutFragment;
	private CircularsFragment circularsFragment;
	private SchoolmatesFragment schoolmatesFragment;
	private HomeFragment homeFragment;
	private EARSEventFragment earsEventFragment;
	private EARSClassFragment earsClassFragment;
	private BookingFragment bookingFragment;
	private ForumCateFragment forumCateFragment;
	private CanteenFragment canteenFragment;
	private RemedialFragment remedialFragment;
	
	/**
	 * Built and connected in onCreate for the Wearable API, and disconnected in onStop.
	 */
	private GoogleApiClient mGoogleApiClient;

	// Switched items
	private void selectItem(int position) { selectItem(position, null); }
	/**
	 * Picks the fragment for a drawer id or intent code. Items with no fixed case are matched by
	 * title. Settings and Admin open other screens instead of switching the fragment, so
	 * switchFragment is cleared for them.
	 */
	private void selectItem(int position, MenuItem item) {
		Fragment fragment = null;
		boolean switchFragment = true;
		switch (position) {
		case R.id.nav_drawer_timetable: case FRAG_TIMETABLE:
			fragment = timetableFragment;
			// Only the intent-code path does this: the extra is consumed so the intent no longer
			// asks for this fragment, and the drawer item is checked by hand because no tap did
			// it.
			if (position == FRAG_TIMETABLE) {
				getIntent().removeExtra(EXTRA_FRAGMENT);
				mDrawerList.getMenu().findItem(R.id.nav_drawer_timetable).setChecked(true);
			}
			break;
		case R.id.nav_drawer_home:
			fragment = homeFragment;
			break;
		case R.id.nav_drawer_pv:
			fragment = pvFragment;
			break;
		case R.id.nav_drawer_rules:
			fragment = rulesFragment;
			break;
		case R.id.nav_drawer_circulars:
			fragment = circularsFragment;
			break;
		case R.id.nav_drawer_teachers:
			fragment = teacherFragment;
			break;
		case R.id.nav_drawer_calendar:
			fragment = calendarFragment;
			break;
		case R.id.nav_drawer_about:
			fragment = aboutFragment;
			break;
		case R.id.nav_drawer_forum: case FRAG_FORUM:
			fragment = forumCateFragment;
			if (position == FRAG_FORUM) {
				getIntent().removeExtra(EXTRA_FRAGMENT);
				mDrawerList.getMenu().findItem(R.id.nav_drawer_forum).setChecked(true);
			}
			break;
		case R.id.nav_drawer_canteen:
			fragment = canteenFragment;
			break;
		case R.id.nav_drawer_remedial:
			fragment = remedialFragment;
			break;
		default:
			// Titles are compared with string resources, so these items depend on the menu titles
			// matching those strings exactly.
			if (item.getTitle().equals(getString(R.string.app_settings))) {
				startActivity(new Intent(this, SettingsActivity.class));
				switchFragment = false;
			} else if (item.getTitle().equals(getString(R.string.app_email))) {
				fragment = mailFragment;
			} else if (item.getTitle().equals(getString(R.string.app_classmates))) {
				fragment = schoolmatesFragment;
			} else if (item.getTitle().equals(getString(R.string.app_admin))) {
				// Admin shows a chooser instead of switching directly, so the switch below must
				// not run; the dialog switches the fragment itself and leaves the title unchanged.
				switchFragment = false;
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				Map<String, String> earsEventMap = new HashMap<String, String>();
				earsEventMap.put("text1", getString(R.string.app_admin_ears_event));
				earsEventMap.put("text2", getString(R.string.app_admin_ears_event_desc));
				items.add(earsEventMap);
				Map<String, String> earsClassMap = new HashMap<String, String>();
				earsClassMap.put("text1", getString(R.string.app_admin_ears_class));
				earsClassMap.put("text2", getString(R.string.app_admin_ears_class_desc));
				items.add(earsClassMap);
				Map<String, String> bookingMap = new HashMap<String, String>();
				bookingMap.put("text1", getString(R.string.app_admin_booking));
				bookingMap.put("text2", getString(R.string.app_admin_booking_desc));
				items.add(bookingMap);
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_admin)
						.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
								                      new String[]{ "text1", "text2" },
								                      new int[]{ android.R.id.text1, android.R.id.text2 }), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the list index, so 0, 1 and 2 follow the order the maps were
						// added: event, class, booking.
						switch (which) {
						case 0:
							switchMainFragment(earsEventFragment);
							break;
						case 1:
							switchMainFragment(earsClassFragment);
							break;
						case 2:
							switchMainFragment(bookingFragment);
							break;
						}
					}
				}).show();
			}
		}
		if (position > 0) {
			// The switch runs when the container is empty or holds a different fragment, and
			// switching is allowed; tapping the item already shown does not replace it, so its
			// state is kept.
			if ((getSupportFragmentManager().findFragmentById(R.id.view_content) == null // There is nothing in the fragment container
				|| (getSupportFragmentManager().findFragmentById(R.id.view_content) != null
					&& getSupportFragmentManager().findFragmentById(R.id.view_content) != fragment)) // The fragment is new to the container
				&& switchFragment) // We can switch the main fragment
				switchMainFragment(fragment);
			// The title is only taken from a tapped item; intent codes and the startup home
			// selection keep the current title.
			if (switchFragment && item != null) setTitle(item.getTitle());
		}
	}

	/**
	 * Replace without a back stack, so Back leaves the activity rather than stepping through
	 * fragments. The drawer's switch runs 300 ms after the tap, possibly after the state was
	 * saved, so the commit allows state loss.
	 */
	private void switchMainFragment(Fragment frag) {
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.view_content, frag)
			.commitAllowingStateLoss();
	}

	/**
	 * All three login-dependent items are hidden first and then re-shown from prefs, so each call
	 * starts from the same state. With a stored sid, everyone gets email, non-teachers get
	 * classmates and teachers get admin.
	 */
	private void updateDrawerData() {
		mDrawerList.getMenu().findItem(R.id.nav_drawer_admin).setVisible(false);
		mDrawerList.getMenu().findItem(R.id.nav_drawer_classmates).setVisible(false);
		mDrawerList.getMenu().findItem(R.id.nav_drawer_email).setVisible(false);
		SharedPreferences prefs = SettingsUtil.getSharedPreference(this);
		if (prefs.contains("eclass.sid")) {
			if (!prefs.getBoolean("eclass.teacher", false))
				mDrawerList.getMenu().findItem(R.id.nav_drawer_classmates).setVisible(true);
			mDrawerList.getMenu().findItem(R.id.nav_drawer_email).setVisible(true);
			if (prefs.getBoolean("eclass.teacher", false))
				mDrawerList.getMenu().findItem(R.id.nav_drawer_admin).setVisible(true);
		}
		updateDrawerHeaderView();
	}

	private void updateDrawerHeaderView() {
		// The old header is removed before a new one is inflated, so repeated onResume calls do
		// not stack headers.
		if (mDrawerListHeader != null) mDrawerList.removeHeaderView(mDrawerListHeader);
		mDrawerListHeader = (RelativeLayout)mDrawerList.inflateHeaderView(R.layout.nav_drawer_header);
		mDrawerListHeader.setBackgroundResource(mDrawerHeaderRes);
		// Final so the click listener and status callback below can read it.
		final SharedPreferences prefs = SettingsUtil.getSharedPreference(this);
		// By default a tap opens login without skipping; this is replaced by a profile listener
		// when a user is logged in.
		View.OnClickListener profileListener = new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class).putExtra("isSkip", false));
			}
		};
		// Logged in means the sid key exists and is not empty.
		if (prefs.contains("eclass.sid") && !prefs.getString("eclass.sid", "").equals("")) {
			profileListener = new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, ProfileActivity.class)
						.putExtra(ProfileActivity.EXTRA_BG_RES, mDrawerHeaderRes));
				}
			};
			final TextView nameView = (TextView)mDrawerListHeader.findViewById(android.R.id.text1);
			final TextView sidView = (TextView)mDrawerListHeader.findViewById(android.R.id.text2);
			final CircleNetworkImageView imageView = (CircleNetworkImageView)mDrawerListHeader.findViewById(R.id.nav_drawer_head);
			// Shows the picture unless the user turned off prefs_other_showhead (on by default);
			// the Volley loader fetches an image URL built from the sid.
			if (prefs.getBoolean("prefs_other_showhead", true)) {
				ImageLoader loader = AppController.getInstance().getImageLoader();
				imageView.setImageUrl("https://portal.school.example/auth?pic=" + prefs.getString("eclass.sid", ""), loader);
			} else
				imageView.setVisibility(View.GONE);
			nameView.setText(prefs.getString("eclass.engname", ""));
			sidView.setText(prefs.getString("eclass.sid", ""));
			// When the status request finishes, the first line becomes "name (sid)", e.g. "Chan
			// (1234)", and the second line shows the response. The mDrawerList check guards a
			// callback that arrives after the views are gone.
			new StatusJSONHandler(new Handler.DoneListener<String>() {
				public void doneHandling(String response) {
					if (mDrawerList != null) {
						nameView.setText(prefs.getString("eclass.engname", "") + " (" + prefs.getString("eclass.sid", "") + ")");
						sidView.setText(response);
					}
				}
			}, prefs.getString("eclass.sid", ""));
		}
		mDrawerListHeader.setOnClickListener(profileListener);
	}
	
	/**
	 * Keeps the toggle icon in step after a configuration change and puts the saved title back.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		setTitle(mTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Push registration is attempted only when the Play Services check passes.
		if (PushUtil.checkPlayServices(this)) PushUtil.registerInBackground(this);
		final SharedPreferences sp = SettingsUtil.getSharedPreference(this);
		// The clear runs before the login check below, so a wipe makes the sid check fail and the
		// login screen opens with skipping allowed.
		if (SettingsUtil.isVersionNew(this, sp, 2, false)) sp.edit().clear().apply();
		if (SettingsUtil.isVersionNew(this, sp, 2, true) && !sp.contains("eclass.sid")) {
			startActivity(new Intent(this, LoginActivity.class).putExtra("wantpw", false).putExtra("isSkip", true));
		}
		// Password migration: records how many characters rightPadding adds (a 5-character
		// password padded to 16 stores 11), then replaces the plain value with its trimmed AES-256
		// form.
		if (SettingsUtil.isVersionNew(this, sp, 3, true) && sp.contains("eclass.pw")) {
			SharedPreferences.Editor editor = sp.edit();
			String pass = sp.getString("eclass.pw", "");
			editor.putInt("eclass.pw.pad", EncryptUtil.rightPadding(pass).length() - pass.length());
			editor.putString("eclass.pw", EncryptUtil.encryptAES256(pass).trim());
			editor.apply();
		}
		// A stored, non-empty sid triggers a background login with it.
		if (!sp.getString("eclass.sid", "").equals("") && sp.contains("eclass.sid"))
			new LoginHandler(this, sp.getString("eclass.sid", ""), null, false, true, null, null);

		// Refreshes the timetable home-screen widget on each launch.
		SettingsUtil.refreshWidget(this, TimetableProvider.class, AppController.getInstance());

		mTitle = getTitle();
		mDrawerLayout = (DrawerLayout)findViewById(R.id.main_total);
		mDrawerList = (NavigationView)findViewById(R.id.main_drawer_list);

		// On recreation the saved id is restored so the picture does not change on rotation;
		// otherwise one of the four drawables is picked, since nextInt(4) returns 0 to 3.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_HEADER_RES))
			mDrawerHeaderRes = savedInstanceState.getInt(EXTRA_HEADER_RES);
		else {
			int[] drawable_int = {R.drawable.bg_school_1, R.drawable.bg_school_2, R.drawable.bg_school_3, R.drawable.bg_school_4};
			mDrawerHeaderRes = drawable_int[new Random().nextInt(drawable_int.length)];
		}
		homeFragment = new HomeFragment();
		aboutFragment = new AboutFragment();
		timetableFragment = new TimetableFragment();
		rulesFragment = new RulesFragment();
		circularsFragment = new CircularsFragment();
		teacherFragment = new TeacherFragment();
		mailFragment = new NewMailFragment();
		calendarFragment = new CalendarFragment();
		pvFragment = new PVFragment();
		earsEventFragment = new EARSEventFragment();
		earsClassFragment = new EARSClassFragment();
		bookingFragment = new BookingFragment();
		schoolmatesFragment = new SchoolmatesFragment();
		forumCateFragment = new ForumCateFragment();
		canteenFragment = new CanteenFragment();
		remedialFragment = new RemedialFragment();
		// Enables the toolbar's home button, which the drawer toggle below uses.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerList.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			public boolean onNavigationItemSelected(final MenuItem item) {
				// The item is checked at once so the highlight changes before the delayed switch.
				mDrawerList.getMenu().findItem(item.getItemId()).setChecked(true);
				mDrawerLayout.closeDrawer(mDrawerList);
				//main fragment should show after drawer collapse
				new android.os.Handler().postDelayed(new Runnable() {
					public void run() {
						selectItem(item.getItemId(), item);
					}
				}, 300);
				// Returning true marks the item as handled and keeps it shown selected.
				return true;
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, (Toolbar)findViewById(R.id.view_toolbar),
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			// Both callbacks rebuild the options menu so the action bar can change with the drawer
			// state.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The callbacks are empty; the client is used only to pass preferences to the wearable
		// below.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					public void onConnected(Bundle bundle) {}

					public void onConnectionSuspended(int i) {}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					public void onConnectionFailed(ConnectionResult connectionResult) {}
				}).addApi(Wearable.API).build();
		mGoogleApiClient.connect();
		SettingsUtil.syncPrefsToWear(AppController.getInstance().getImageLoader(), mGoogleApiClient, this);

		// The first fragment is chosen only on a fresh start; after recreation the FragmentManager
		// restores what was showing. The timetable code wins, then the forum code (missing extra
		// reads as -1), and anything else shows home.
		if (savedInstanceState == null && getIntent().hasExtra(EXTRA_FRAGMENT) && getIntent().getIntExtra(EXTRA_FRAGMENT, -1) == FRAG_TIMETABLE) selectItem(FRAG_TIMETABLE);
		else if (savedInstanceState == null && getIntent().getIntExtra(EXTRA_FRAGMENT, -1) == FRAG_FORUM) selectItem(FRAG_FORUM);
		else if (savedInstanceState == null) selectItem(R.id.nav_drawer_home);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes any open drawer first, then the toggle gets the event, and the
		// base class handles it only if the toggle does not.
		case android.R.id.home:
			mDrawerLayout.closeDrawers();
			break;
		}
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after restore so the toggle icon matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	protected void onResume() {
		super.onResume();
		// Opens the drawer when isVersionNew reports version 1 as new. updateDrawerData then runs
		// on every resume so drawer items and the header reflect the current login.
		if (SettingsUtil.isVersionNew(this, SettingsUtil.getSharedPreference(this), 1, true)) mDrawerLayout.openDrawer(mDrawerList);
		setTitle(mTitle);
		updateDrawerData();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the header background so onCreate can restore it instead of picking another.
		outState.putInt(EXTRA_HEADER_RES, mDrawerHeaderRes);
	}

	protected void onStop() {
		// Disconnects only when connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())  mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * Keeps the title so onResume and configuration changes can apply it again.
	 */
	public void setTitle(CharSequence title) {
		mTitle = title;
		super.setTitle(mTitle);
	}
}
