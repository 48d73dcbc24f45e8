package hk.edu.lorsatix.home;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.pv.Album;
import hk.edu.lorsatix.pv.Video;
import hk.edu.lorsatix.tools.ListItemRecycler;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the feed tests share: the app started past its first run, a drawer item opened, a row of a list, a download. */
public final class Feeds {
	private Feeds() {
	}

	/** MainActivity as a returning user opens it (the first-run login is not started). */
	public static MainActivity start() {
		SettingsUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_new_2", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/** The row at position, scrolled into view and laid out. */
	public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(position);
	}

	/** Accepts the latest dialog (the download question) and returns the address handed to the DownloadManager. */
	public static String acceptDownload() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
		return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString();
	}

	/** The HTTP status that address answers with (through the stand-in). */
	public static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** Like ServerTest.idleUntil, with the clock moving on: Volley's ImageLoader hands bitmaps over 100 ms late. */
	public static void idleForUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** Takes the connection away from (or gives it back to) that context's ConnectivityManager. */
	public static void online(Context context, boolean online) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(!online ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Index of the first item of exactly that class. */
	public static int indexOf(List<?> items, Class<?> kind) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getClass() == kind) return i;
		return -1;
	}

	/**
	 * The holder of the first album's row, bound to the album (whose thumbnail lookup starts), then at once
	 * to the first video, after the lookup has had time to answer.
	 */
	public static ListItemRecycler albumRowRecycledForVideo(RecyclerView list, List<?> items) throws Exception {
		ListItemRecycler holder = (ListItemRecycler) row(list, indexOf(items, Album.class));
		list.getAdapter().bindViewHolder(holder, indexOf(items, Album.class));
		list.getAdapter().bindViewHolder(holder, indexOf(items, Video.class));
		for (int i = 0; i < 40; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		return holder;
	}
}
