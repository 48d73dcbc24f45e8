/*
 * Receives messages from a paired wearable and acts on them on the phone: it posts a forum reply,
 * unfollows a topic, opens a topic screen or cancels a notification, chosen by the message path.
 * onCreate builds and connects a GoogleApiClient. Once connected, onConnected registers this
 * service as a message listener, and onDestroy unregisters it and disconnects. Payloads arrive as
 * raw bytes and are turned into strings. A topic is identified in shared preferences by a key of
 * the form "c<cate>t<topic>".
 */
package hk.edu.lorsatix.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.ForumUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.topic.ForumTopic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WearableAPIService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener {

    /**
     * Built in onCreate and used by onConnected and onDestroy, so it must exist before the
     * connection callbacks fire.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is added here rather than in onCreate because the client has to be
        // connected first.
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                })
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // The client may never have connected, and the listener only needs removing from a
        // connected client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        if (messageEvent.getPath().equals("/fromwearable/forum_reply_msg")) {
            SharedPreferences sp = SettingsUtil.getSharedPreference(this);
            String msg = new String(messageEvent.getData());
            // The payload has the form "c12t34:hello". cateId takes the text after the first
            // character up to the first "t" ("12"), topicId takes the text up to the first ":"
            // ("34"), and the rest becomes the message ("hello").
            String cateId = msg.substring(1, msg.indexOf("t"));
            String topicId = msg.substring(msg.indexOf("t")+1, msg.indexOf(":"));
            msg = msg.substring(msg.indexOf(":")+1);
            // Posts the reply with the stored "eclass.sid" value, which LoginHandler writes at
            // login.
            new ForumUtil.InputAsync(this, null, false).execute(sp.getString("eclass.sid", ""), cateId, topicId, msg, null, false, null, ForumUtil.MSG_INPUT);
            SharedPreferences.Editor ed = sp.edit();
            // Drops the preference entry for the replied topic, rebuilt in the same "c12t34" form
            // the payload used.
            ed.remove("c"+cateId+"t"+topicId);
            ed.apply();
        }
        else if (messageEvent.getPath().equals("/fromwearable/forum_unfollow")) {
            SharedPreferences sp = SettingsUtil.getSharedPreference(this);
            SharedPreferences.Editor ed = sp.edit();

            String msg = new String(messageEvent.getData());
            // Here the whole payload is the topic key. It is removed both as its own entry and
            // from the "follow_noti" set.
            ed.remove(msg);
            Set<String> set = sp.getStringSet("follow_noti", new HashSet<String>());
            ed.remove("follow_noti").apply();
            set.remove(msg);
            ed.putStringSet("follow_noti", set);
            ed.apply();
        }
        else if (messageEvent.getPath().equals("/fromwearable/forum_open")) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on so the activity started below is visible.
            // ON_AFTER_RELEASE keeps the screen on for a short time after release.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock
                    (PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "wakeLock");

            //Acquire the lock
            wl.acquire();
            SharedPreferences sp = SettingsUtil.getSharedPreference(this);
            String msg = new String(messageEvent.getData());
            // This payload has no message part, so "c12t34" gives cateId "12" and topicId "34",
            // which runs to the end of the string.
            String cateId = msg.substring(1, msg.indexOf("t"));
            String topicId = msg.substring(msg.indexOf("t")+1);
            // The string set stored under the topic key is copied to an array and sorted to give
            // its entries a fixed order. Entries 0 and 5 are used with their first three
            // characters dropped, so the set must hold at least six entries.
            String[] data = new String[sp.getStringSet(msg, new HashSet<String>()).size()];
            sp.getStringSet(msg, new HashSet<String>()).toArray(data);
            Arrays.sort(data);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, not from an activity.
            startActivity(new Intent(this, ForumMsgActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL,
                            new ForumTopic(topicId, data[0].substring(3), cateId, data[5].substring(3)))
                    .putExtra(ForumCateFragment.EXTRA_SHOW_REFRESH, true));
            wl.release();
        }
        else if (messageEvent.getPath().equals("/fromwearable/forum_delete")) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification that was posted with id 77.
            nm.cancel(77);
        }
    }
}
