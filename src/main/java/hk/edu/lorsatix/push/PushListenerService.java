/*
 * Handles incoming GCM data messages and turns them into notifications, choosing the path by the
 * "from_service" entry. News messages each get their own notification with a rotating id. Forum
 * messages are first filtered, then stored in the shared preferences as per-topic counters and
 * per-message keys, such as "forumc2t15" for a count or "forumMSGc2t15c3" for a message text.
 * updateForumSummaryNoti then rebuilds the single notification with id 77 from that stored state.
 * updateForumWearNoti pushes the same state to a wearable as a data item. The preferences set
 * "forum_new_topic", the list of topics with unread messages, is the state shared by all three
 * steps; ForumNotiService and other screens rely on the same keys.
 */
package hk.edu.lorsatix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import hk.edu.lorsatix.MainActivity;
import hk.edu.lorsatix.R;
import hk.edu.lorsatix.app.DialogActivity;
import hk.edu.lorsatix.app.TextFragment;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;
import hk.edu.lorsatix.forum.ForumNotiService;
import hk.edu.lorsatix.forum.cate.ForumCateFragment;
import hk.edu.lorsatix.forum.msg.ForumMsgActivity;
import hk.edu.lorsatix.forum.topic.ForumTopic;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PushListenerService extends GcmListenerService {

    /**
     * Group key set on news notifications only; forum summaries are marked as group summaries but
     * are given no group.
     */
    public static final String GROUP_NOTI = "notification_group";

    /**
     * Preferences key for the rotating counter that spaces out news notification ids and request
     * codes.
     */
    public static final String PREFS_NEWS_NOTI_NUM = "fuckingnumber";

    /**
     * Put the payload data in a Notification bar.
     */
    private void sendNotification(Bundle notiMsg) {
        NotificationCompat.Builder notificationBuilder;
        NotificationManager mNotifyMgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // A missing "from_service" reads as empty, so the message matches neither branch and no
        // notification is posted.
        if (notiMsg.getString("from_service", "").equals("forum")) {

            SharedPreferences sharedPref = SettingsUtil.getSharedPreference(this);

            // Sent before any filter below, so an open forum screen gets every forum message, even
            // one that raises no notification.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ForumMsgActivity.ACTION_NEW_FORUM_MSG).putExtras(notiMsg));

            // Nothing is stored or notified when no "eclass.sid" is saved, or when the message's
            // sid equals the saved one.
            if (!sharedPref.contains("eclass.sid") || sharedPref.getString("eclass.sid", "").equals(notiMsg.getString("sid"))) {
                return;
            }

            // Builds the topic key from category and topic, for example cate "2" and topic "15"
            // give ckey "c2" and fullkey "c2t15".
            String ckey = "c" + notiMsg.getString("cate");
            String fullkey = ckey + "t" + notiMsg.getString("topic");

            // Suppressed when the message's category or topic equals the one recorded as current
            // in preferences.
            if ((sharedPref.contains("current_cate") &&
                    sharedPref.getString("current_cate", "").equals(notiMsg.getString("cate"))) ||
                    (sharedPref.contains("current_topic") &&
                            sharedPref.getString("current_topic", "").equals(notiMsg.getString("topic"))
                    )
                    )
                return;

            // Only topics whose fullkey is in the "follow_noti" set produce notifications.
            if (!sharedPref.getStringSet("follow_noti", new HashSet<>()).contains(fullkey))
                return;

            // Same key as "forum" + fullkey written below; with two stored messages for c2t15 this
            // reads 2 and yields 3.
            int newMsgCount = sharedPref.getInt("forum" + "c" + notiMsg.getString("cate") + "t" + notiMsg.getString("topic"), 0) + 1;

            // ckey becomes the per-message suffix, e.g. "c2t15c3", so each message of a topic gets
            // its own numbered set of keys.
            ckey += "t" + notiMsg.getString("topic") + "c" + newMsgCount;

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("forumMSG" + ckey, notiMsg.getString("msg"));
            editor.putString("forumIMAGE" + ckey, notiMsg.getString("image"));
            editor.putString("forumCLASS" + ckey, notiMsg.getString("class"));
            editor.putString("forumSID" + ckey, notiMsg.getString("sid"));
            editor.putString("forumNAME" + ckey, notiMsg.getString("name"));
            editor.putString("forumTIMESTAMP" + ckey, notiMsg.getString("timestamp"));

            // The count doubles as the index of the newest message; readers loop from this value
            // down to 1 to list messages newest first.
            editor.putInt("forum" + fullkey, newMsgCount);
            editor.putString("forumCNAME" + fullkey, notiMsg.getString("cateName"));
            editor.putString("forumTNAME" + fullkey, notiMsg.getString("topicName"));


            // Copies the stored set into a new one, so the instance returned by the preferences is
            // never modified in place.
            Set<String> matches = new HashSet<>();
            matches.addAll(sharedPref.getStringSet("forum_new_topic", new HashSet<String>()));

            boolean in_already = false;
            for (String match : matches) {
                if (match.equals(fullkey)) {
                    in_already = true;
                    break;
                }
            }
            // Keeps fullkey in the set once, however many messages the topic has.
            if (!in_already)
                matches.add(fullkey);
            if (sharedPref.contains("forum_new_topic"))
                editor.remove("forum_new_topic");
            editor.putStringSet("forum_new_topic", matches);


            // apply() updates the in-memory preferences at once, so the rebuild below already sees
            // the new message and count.
            editor.apply();

            // Passes no bitmap; an image, if any, is fetched inside and comes back through a later
            // call.
            updateForumSummaryNoti(this, null);
            return;
        } else if (notiMsg.getString("from_service", "").equals("sdg_news")) {
            // Tapping opens a dialog showing the pop-up title and text; NO_HISTORY keeps it off
            // the back stack once left.
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra(TextFragment.EXTRA_TITLE, notiMsg.getString("poptitle"));
            intent.putExtra(TextFragment.EXTRA_TEXT, notiMsg.getString("popsubtitle"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

            SharedPreferences sharedPref = SettingsUtil.getSharedPreference(this);
            // The request code equals the notification id below, so each live news notification
            // keeps its own intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 16479 + sharedPref.getInt(PREFS_NEWS_NOTI_NUM, 0), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setColor(ContextCompat.getColor(this, R.color.dbs_blue_40dark))
                    .setSmallIcon(R.drawable.ic_noti_app)
                    .setContentTitle(notiMsg.getString("title"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notiMsg.getString("popsubtitle")))
                    .setContentText(notiMsg.getString("subtitle"))
                    .setAutoCancel(true)
                    .setGroup(GROUP_NOTI)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLocalOnly(false);


            notificationBuilder.setContentIntent(pendingIntent);
            mNotifyMgr.notify(16479 + sharedPref.getInt(PREFS_NEWS_NOTI_NUM, 0), notificationBuilder.build());

            // The counter runs 0..101 and then wraps to 0, so news ids stay within 16479..16580
            // and the oldest are replaced in turn.
            sharedPref.edit().putInt(PREFS_NEWS_NOTI_NUM, sharedPref.getInt(PREFS_NEWS_NOTI_NUM, 0) > 100 ? 0 : sharedPref.getInt(PREFS_NEWS_NOTI_NUM, 0) + 1).apply();
        }


    }

    /**
     * Rebuilds notification 77 from "forum_new_topic". An empty set cancels it; one topic gives a
     * detailed card; several give an inbox list with one line per topic. The wearable data is
     * refreshed in every case. A non-null bitmap is shown as a big picture, and only when the
     * single topic has exactly one new message.
     */
    public static void updateForumSummaryNoti(final Context context, Bitmap bitmap) {
        NotificationManager mNotifyMgr = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE));
        SharedPreferences sharedPref = SettingsUtil.getSharedPreference(context);

        Set<String> topics = sharedPref.getStringSet("forum_new_topic", new HashSet<>());

        String summaryText;
        String detailSummary;

        if (topics.size() == 0) {
            mNotifyMgr.cancel(77);
        } else {
            // Sums the unread counts of all topics; counts of 2 and 3 give totalNew 5 and the
            // plural string.
            int totalNew = 0;

            for (String topic : topics) {
                totalNew += sharedPref.getInt("forum" + topic, 0);
            }

            summaryText = String.format(
                    (totalNew == 1 ? context.getString(R.string.forum_noti_new) : context.getString(R.string.forum_noti_new_plural)),
                    totalNew);
            if (topics.size() == 1) { // In details view
                /** Single topic notification */
                String topic = (String) topics.toArray()[0];

                int thisTopicNew = sharedPref.getInt("forum" + topic, 0);
                // Splits the key on its first "t": "c2t15" gives cateId "2" and topicId "15".
                String cateId = topic.substring(1, topic.indexOf("t"));
                String topicId = topic.substring(topic.indexOf("t") + 1);
                String card_title = sharedPref.getString("forumCNAME" + topic, "") + "/" + sharedPref.getString("forumTNAME" + topic, "");
                // The collapsed text shows only the newest message, read through the key with
                // index thisTopicNew.
                String detailed = sharedPref.getString("forumNAME" + topic + "c" + thisTopicNew, "") + " : " + sharedPref.getString("forumMSG" + topic + "c" + thisTopicNew, "");
                // Style of the message
                NotificationCompat.Style style;

                if (bitmap != null && thisTopicNew == 1) {
                    style = new NotificationCompat.BigPictureStyle();
                    ((NotificationCompat.BigPictureStyle) style).bigPicture(bitmap);
                    ((NotificationCompat.BigPictureStyle) style).setBigContentTitle(card_title);
                    ((NotificationCompat.BigPictureStyle) style).setSummaryText(detailed);
                } else {

                    // For the first message of a topic with a non-empty image string, starts a
                    // fetch whose callback rebuilds this notification with the bitmap. Meanwhile
                    // the inbox card below is posted, and it stays if the fetch fails.
                    if (thisTopicNew == 1 && !sharedPref.getString("forumIMAGE" + topic + "c" + 1, "asdfghjk").equals("")) {

                        // The decoded image is capped at 400x400 pixels, and a null bitmap
                        // triggers no rebuild.
                        ImageRequest req = new ImageRequest(sharedPref.getString("forumIMAGE" + topic + "c" + thisTopicNew, "asdfghjk"),
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bmp) {
                                        if (bmp != null) {
                                            updateForumSummaryNoti(context, bmp);
                                        }
                                    }
                                }, 400, 400, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                        AppController.getInstance().addToRequestQueue(req);
                    }

                    style = new NotificationCompat.InboxStyle();
                    ((NotificationCompat.InboxStyle) style).setSummaryText(summaryText);
                    // Adds one "name : message" line per stored message, from the newest down to
                    // index 1.
                    for (int i = thisTopicNew; i > 0; i--) {
                        String fullkey = topic + "c" + i;
                        String compiledLine = sharedPref.getString("forumNAME" + fullkey, "");

                        compiledLine += " : ";

                        compiledLine += sharedPref.getString("forumMSG" + fullkey, "");

                        ((NotificationCompat.InboxStyle) style).addLine(compiledLine);
                    }
                }

                // This and the next intent share request code 0 but differ in action, so they stay
                // distinct pending intents.
                PendingIntent pendingMarkDoneIntent = PendingIntent.getService(context, 0, new Intent(context, ForumNotiService.class).setAction(ForumNotiService.ACTION_DONE).putExtra(ForumNotiService.EXTRA_CATE_ID, cateId).putExtra(ForumNotiService.EXTRA_TOPIC_ID, topicId), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pendingMarkUnfollowIntent = PendingIntent.getService(context, 0, new Intent(context, ForumNotiService.class).setAction(ForumNotiService.ACTION_NOTI_DELETE).putExtra(ForumNotiService.EXTRA_CATE_ID, cateId).putExtra(ForumNotiService.EXTRA_TOPIC_ID, topicId), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pendingDeleteIntent = PendingIntent.getService( // request code 1: its intent equals the unfollow action's
                        context, 1, new Intent(context, ForumNotiService.class).setAction(ForumNotiService.ACTION_NOTI_DELETE).putExtra(ForumNotiService.EXTRA_CATE_ID, cateId).putExtra(ForumNotiService.EXTRA_TOPIC_ID, topicId),
                        PendingIntent.FLAG_CANCEL_CURRENT);


                // Tapping opens the topic's message screen with a ForumTopic built from the stored
                // names and the parsed ids, and asks it to refresh.
                Intent intent = new Intent(context, ForumMsgActivity.class)
                        .putExtra(ForumCateFragment.EXTRA_SHOW_REFRESH, true)
                        .putExtra(ForumCateFragment.EXTRA_TOPIC_PARCEL, new ForumTopic(topicId,sharedPref.getString("forumTNAME" + topic, ""),cateId,sharedPref.getString("forumCNAME" + topic, "")));

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_noti_forum)
                        .setContentTitle(card_title)
                        .setContentText(thisTopicNew > 1 ? summaryText : detailed)
                        .setTicker(detailed)
                        .setStyle(style)
                        .addAction(R.drawable.ic_noti_action_done, context.getString(R.string.noti_done), pendingMarkDoneIntent)
                        .addAction(R.drawable.ic_noti_action_unfollow, context.getString(R.string.noti_unfollow), pendingMarkUnfollowIntent)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(pendingDeleteIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setGroupSummary(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLocalOnly(true);
                // A bitmap means this is a re-post of a message already announced, so sound,
                // vibration and light defaults are cleared.
                if (bitmap != null && thisTopicNew == 1) {
                    notificationBuilder.setDefaults(0);
                }
                // cateId must parse as an integer, or this throws; categories 1 to 3 have their
                // own large icons, and all others use the first one.
                switch (Integer.parseInt(cateId)) {
                    case 1:
                        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_forum_1));
                        break;
                    case 2:
                        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_forum_2));
                        break;
                    case 3:
                        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_forum_3));
                        break;
                    default:

                        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_forum_1));
                        break;

                }

                mNotifyMgr.notify(
                        77, notificationBuilder.build());

            } else {
                // This branch has at least two topics, so the plural suffix below is always
                // appended.
                detailSummary = String.format(context.getString(R.string.forum_noti_new_in), summaryText, topics.size());
                detailSummary += (topics.size() == 1 ? "" : context.getString(R.string.plural));

                // The actions here apply to all topics, since no single category or topic id
                // exists.
                PendingIntent pendingMarkDoneIntent = PendingIntent.getService(context, 0, new Intent(context, ForumNotiService.class).setAction(ForumNotiService.ACTION_DONE_ALL), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pendingDeleteIntent = PendingIntent.getService(
                        context, 0, new Intent(context, ForumNotiService.class).setAction(ForumNotiService.ACTION_NOTI_ALL_DELETE),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // Tapping opens the main screen on its forum fragment instead of one topic.
                Intent intent = new Intent(context, MainActivity.class)
                        .putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAG_FORUM);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setSummaryText(detailSummary);
                // One line per topic, holding its unread count, "category/topic" and only its
                // newest message.
                for (String topic : topics) {
                    int thisTopicNew = sharedPref.getInt("forum" + topic, 0);
                    String fullkey = topic + "c" + thisTopicNew;
                    String cateName = sharedPref.getString("forumCNAME" + topic, "");
                    String topicName = sharedPref.getString("forumTNAME" + topic, "");
                    String detailed = sharedPref.getString("forumMSG" + fullkey, "");

                    String compiledLine = String.format(context.getString(R.string.forum_noti_new_detail_in), thisTopicNew, cateName + "/" + topicName, detailed);

                    inboxStyle.addLine(compiledLine);
                }


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setColor(ContextCompat.getColor(context, R.color.dbs_blue_40dark))
                        .setSmallIcon(R.drawable.ic_noti_forum)
                        .setContentTitle(summaryText)
                        .setContentText(detailSummary)
                        .setStyle(inboxStyle)
                        .addAction(R.drawable.ic_noti_action_done, context.getString(R.string.noti_done), pendingMarkDoneIntent)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(pendingDeleteIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setGroupSummary(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLocalOnly(true);
                /** Grouped topic notification */
                mNotifyMgr.notify(
                        77, notificationBuilder.build());
            }
        }
        // Runs after every branch, including the cancel branch, so the wearable also receives an
        // empty topic list.
        updateForumWearNoti(context);

    }

    /**
     * Sends every unread topic to the wearable as a single data item at
     * "/fromphone/new_forum_msg". connect() does not block, and the client is disconnected only in
     * the result callback of the put.
     */
    private static void updateForumWearNoti(Context context) {
        SharedPreferences sharedPref = SettingsUtil.getSharedPreference(context);

        Set<String> topics = sharedPref.getStringSet("forum_new_topic", new HashSet<>());
        /** Send data to wearable */
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();
        googleApiClient.connect();

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/fromphone/new_forum_msg");
        // Sized to the set, and filled in the set's iteration order.
        String[] items = new String[topics.size()];

        int i = 0;
        for (String topic : topics) {
            items[i] = topic;
            i++;
            int thisTopicNew = sharedPref.getInt("forum" + topic, 0);
            String cateName = sharedPref.getString("forumCNAME" + topic, "");
            String topicName = sharedPref.getString("forumTNAME" + topic, "");
            String detailed = "";
            for (int j = thisTopicNew; j > 0; j--) {
                // Builds HTML with the bold sender name and class, then the message, newest first,
                // separated by blank lines but with no break after the oldest.
                detailed += "<b>" + sharedPref.getString("forumNAME" + topic + "c" + j, "") + " " + sharedPref.getString("forumCLASS" + topic + "c" + j, "") + "</b> " + sharedPref.getString("forumMSG" + topic + "c" + j, "");
                if (j > 1)
                    detailed += "<br/><br/>";
            }
            // Per-topic entries are keyed by the topic key, so the wearable can find them through
            // the "forum_new_topic" array.
            dataMapRequest.getDataMap().putString("forum2MSG" + topic, detailed);
            dataMapRequest.getDataMap().putString("forumTITLE" + topic, cateName + "/" + topicName);
            dataMapRequest.getDataMap().putString("forumMSG" + topic, sharedPref.getString("forumMSG" + topic + "c" + thisTopicNew, ""));
            dataMapRequest.getDataMap().putString("forumCNAME" + topic, cateName);
            dataMapRequest.getDataMap().putString("forumTNAME" + topic, topicName);
        }
        dataMapRequest.getDataMap().putStringArray("forum_new_topic", items);
        // The current time makes each request's data differ from the previous one's, even when the
        // topics are unchanged.
        dataMapRequest.getDataMap().putLong("time", new Date().getTime());
        PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();

        Wearable.DataApi
                .putDataItem(googleApiClient, dataRequest).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        googleApiClient.disconnect();
                    }
                });
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Empty bundles are ignored; the sender id is not checked.
        if (!data.isEmpty())
            sendNotification(data);
    }
}
