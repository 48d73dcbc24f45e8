/*
 * Checks connectivity and starts downloads through the system DownloadManager. showDownload first
 * calls getEnableConnection and does nothing at all when no active network is connected. It never
 * calls showNoConnection, so callers that want the toast must check and call it themselves.
 * Otherwise the "prefs_other_circular" preference, true when unset, decides whether the user
 * confirms in a dialog before the download is enqueued.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import hk.edu.lorsatix.dbsandroidlibrary.R;

public class ConnectUtil {

    public static boolean getEnableConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // first; a network that is only connecting gives false.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    public static void showDownload(final Context context, final String url, final String title) {
        if (getEnableConnection(context)) {
            if (SettingsUtil.getSharedPreference(context).getBoolean("prefs_other_circular", true)) {
                new AlertDialog.Builder(context).setTitle(R.string.download)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.setTitle(title);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.allowScanningByMediaScanner();
                                // enqueue hands the request to the system service, which keeps
                                // downloading after the dialog closes; only the completion
                                // notification reports the result.
                                downloadManager.enqueue(request);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else {
                // This is the same request as the dialog's OK path, built without asking, so a
                // change to one copy must be repeated in the other.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(title);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.allowScanningByMediaScanner();
                downloadManager.enqueue(request);
            }
        }
    }

    public static void showNoConnection(Context context) {
        Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }

}
