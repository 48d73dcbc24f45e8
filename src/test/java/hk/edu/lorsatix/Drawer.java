package hk.edu.lorsatix;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app and picks a drawer item, as a user does. */
public final class Drawer {
	private Drawer() {
	}

	/** MainActivity after the item's switch, which the drawer posts 300 ms later. */
	public static MainActivity open(int itemId) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pick(activity, itemId);
		return activity;
	}

	/** Taps the drawer item and lets its 300 ms delayed switch run; returns the fragment shown. */
	public static Fragment pick(MainActivity activity, int itemId) {
		((NavigationView) activity.findViewById(R.id.main_drawer_list)).getMenu().performIdentifierAction(itemId, 0);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		return activity.getSupportFragmentManager().findFragmentById(R.id.view_content);
	}
}
