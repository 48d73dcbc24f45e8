/*
 * Holds preference keys and helpers built on the app's default shared preferences: login data
 * under the eclass keys, per-version flags, and paths used with the Wearable data layer.
 * getSharedPreference is the way in. With a null context it returns an object whose reads give
 * null, 0 or false and whose edit() returns null. syncPrefsToWear copies the login fields to a
 * watch, and refreshWidget asks a widget provider to redraw. getStudentIdAs20 and
 * getStudentIdAsDbs convert an ID between its two forms.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class SettingsUtil {

    public static final String PREFS_FORUM_NEW_TOPIC = "forum_new_topic";

    public static final String PHONE_DELETE_ALL_NOTI_PATH = "/fromphone/delete_all_noti";
    public static final String PHONE_DELETE_NOTI_PATH = "/fromphone/delete_noti";
    public static final String PHONE_NEW_FORUM_MSG_PATH = "/fromphone/new_forum_msg";
    public static final String WEAR_DELETE_PATH = "/fromwearable/forum_delete";
    public static final String WEAR_UNFOLLOW_PATH = "/fromwearable/forum_unfollow";
    public static final String WEAR_OPEN_PATH = "/fromwearable/forum_open";
    public static final String WEAR_REPLY_MSG_PATH = "/fromwearable/forum_reply_msg";
    public static final String WEAR_PROFILE_IMG_PATH = "/profile_img";
    public static final String WEAR_PREFS_PATH = "/prefs";

    public static final String ECLASS_IB = "eclass.";
    public static final String ECLASS_SID = "eclass.sid";
    public static final String ECLASS_TEACHER = "eclass.teacher";
    public static final String ECLASS_CLASS = "eclass.class";
    public static final String ECLASS_ENGNAME = "eclass.engname";
    public static final String ECLASS_CHINNAME = "eclass.chinname";
    public static final String ECLASS_PW = "eclass.pw";
    public static final String ECLASS_PW_PAD = "eclass.pw.pad";
    public static final String ECLASS_CARD = "eclass.stucard";

    public static final String BOARDER = "isboarder";
    public static final String AGREE_ACK = "agreed";

    /**
     * Removes the eclass keys and the agreement flag; BOARDER and the version flags survive a
     * logout.
     */
    public static void clearLoginInfo(Context c) {
        SharedPreferences.Editor e = getSharedPreference(c).edit();
        e.remove(ECLASS_IB);
        e.remove(ECLASS_SID);
        e.remove(ECLASS_TEACHER);
        e.remove(ECLASS_CLASS);
        e.remove(ECLASS_ENGNAME);
        e.remove(ECLASS_CHINNAME);
        e.remove(ECLASS_PW);
        e.remove(ECLASS_PW_PAD);
        e.remove(ECLASS_CARD);
        e.remove(AGREE_ACK);
        e.apply();
    }

    /**
     * The checks run in this order: not logged in gives 3, teacher 1, a class containing "7" 2,
     * non-boarder 3, otherwise 0. A boarder in class "7B" gets 2 because the class test comes
     * first.
     */
    public static int getCanteenNumber(Context context) {
        SharedPreferences sp = SettingsUtil.getSharedPreference(context);
        // With a null context the fallback's contains returns false, so the result is 3; sp itself
        // is never null here.
        if (sp == null || !sp.contains(ECLASS_SID)) {
            return 3;
        }
        if (sp.getBoolean(ECLASS_TEACHER, false)) {
            return 1;
        } else {
            if (sp.getString(ECLASS_CLASS, "").contains("7")) {
                return 2;
            }
            if (!sp.getBoolean(BOARDER, false)) {
                return 3;
            }
        }
        return 0;
    }

    public static SharedPreferences getSharedPreference(Context c) {
        if (c != null) {
            return PreferenceManager.getDefaultSharedPreferences(c);
        } else {
            // Every read ignores its default and returns null, 0 or false, and edit() returns
            // null. Code reached with a null context must not write, and must null-check any
            // String or set it reads.
            return new SharedPreferences() {
                @Override
                public Map<String, ?> getAll() {
                    return null;
                }

                @Nullable
                @Override
                public String getString(String s, String s1) {
                    return null;
                }

                @Nullable
                @Override
                public Set<String> getStringSet(String s, Set<String> set) {
                    return null;
                }

                @Override
                public int getInt(String s, int i) {
                    return 0;
                }

                @Override
                public long getLong(String s, long l) {
                    return 0;
                }

                @Override
                public float getFloat(String s, float v) {
                    return 0;
                }

                @Override
                public boolean getBoolean(String s, boolean b) {
                    return false;
                }

                @Override
                public boolean contains(String s) {
                    return false;
                }

                @Override
                public Editor edit() {
                    return null;
                }

                @Override
                public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

                }

                @Override
                public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

                }
            };
        }
    }

    public static String getStudentIdAs20(String studentID) {
        // Drops the first three characters and prefixes "20", so "dbs12345" becomes "2012345";
        // input shorter than three characters throws StringIndexOutOfBoundsException.
        return "20" + studentID.substring(3);
    }

    public static String getStudentIdAsDbs(String studentID) {
        // Reverses getStudentIdAs20, so "2012345" becomes "dbs12345"; the input needs at least two
        // characters.
        return "dbs" + studentID.substring(2);
    }

    public static boolean isVersionNew(Context context, SharedPreferences sharedPreferences, int appVersion, boolean shouldUpdate) {
        // Each version has its own flag "prefs_new_<version>", and a version counts as new until
        // its flag is set; version 42 stays new until "prefs_new_42" is true.
        boolean isVersionNew = !sharedPreferences.getBoolean("prefs_new_" + appVersion, false);
        // With shouldUpdate the flag is set now, so later calls return false; without it the
        // version stays new.
        if (isVersionNew && shouldUpdate) {
            setNewVersionNotNew(context, appVersion);
        }
        return isVersionNew;
    }

    public static String nfcCardIDParse(String cardID) {
        // Reverses the order of the first four two-character groups, so "A1B2C3D4" becomes
        // "D4C3B2A1"; characters after the eighth are dropped and shorter input throws.
        return cardID.substring(6, 8) + cardID.substring(4, 6) + cardID.substring(2, 4) + cardID.substring(0, 2);
    }

    public static void refreshWidget(Context c, Class providerClass, Application application) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(application);

        // These are the provider's widgets currently placed; the array is empty when none are
        // placed.
        int[] widgetId = widgetManager.getAppWidgetIds(new ComponentName(application, providerClass));

        Intent widgetIntent = new Intent(c, providerClass)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
        // The explicit intent targets providerClass, so only that provider receives this update
        // broadcast for these IDs.
        c.sendBroadcast(widgetIntent);
    }

    public static void setNewVersionNotNew(Context context, int appVersion) {
        getSharedPreference(context).edit().putBoolean("prefs_new_" + appVersion, true).apply();
    }

    public static void syncPrefsToWear(ImageLoader imageLoader, final GoogleApiClient mGoogleApiClient, final Context mContext) {
        // With a null client nothing is sent.
        if (mGoogleApiClient != null) {
            final SharedPreferences sharedPreferences = SettingsUtil.getSharedPreference(mContext);

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create(WEAR_PREFS_PATH);
            dataMapRequest.getDataMap().putString(ECLASS_SID, sharedPreferences.getString(ECLASS_SID, ""));
            dataMapRequest.getDataMap().putString(ECLASS_ENGNAME, sharedPreferences.getString(ECLASS_ENGNAME, ""));
            dataMapRequest.getDataMap().putString(ECLASS_CHINNAME, sharedPreferences.getString(ECLASS_CHINNAME, ""));
            dataMapRequest.getDataMap().putString(ECLASS_CLASS, sharedPreferences.getString(ECLASS_CLASS, ""));
            dataMapRequest.getDataMap().putBoolean(ECLASS_TEACHER, sharedPreferences.getBoolean(ECLASS_TEACHER, false));
            dataMapRequest.getDataMap().putString(ECLASS_CARD, sharedPreferences.getString(ECLASS_CARD, ""));
            // The data layer only delivers items that changed, so the timestamp makes each put
            // differ even when the fields match.
            dataMapRequest.getDataMap().putLong("time", new Date().getTime());
            // The first put carries no image, so the text fields go out without waiting for the
            // picture download.
            dataMapRequest.getDataMap().putAsset("profileimage", null);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);

            imageLoader.get("https://forum.school.example/auth?pic=" + sharedPreferences.getString(ECLASS_SID, ""), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageObject, boolean b) {
                    // ImageLoader can answer first with a null bitmap while the download runs, so
                    // the image put waits for a real bitmap.
                    if (imageObject.getBitmap() != null) {
                        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(WEAR_PREFS_PATH);
                        dataMapRequest.getDataMap().putString(ECLASS_SID, sharedPreferences.getString(ECLASS_SID, ""));
                        dataMapRequest.getDataMap().putString(ECLASS_ENGNAME, sharedPreferences.getString(ECLASS_ENGNAME, ""));
                        dataMapRequest.getDataMap().putString(ECLASS_CHINNAME, sharedPreferences.getString(ECLASS_CHINNAME, ""));
                        dataMapRequest.getDataMap().putString(ECLASS_CLASS, sharedPreferences.getString(ECLASS_CLASS, ""));
                        dataMapRequest.getDataMap().putBoolean(ECLASS_TEACHER, sharedPreferences.getBoolean(ECLASS_TEACHER, false));
                        dataMapRequest.getDataMap().putString(ECLASS_CARD, sharedPreferences.getString(ECLASS_CARD, ""));
                        dataMapRequest.getDataMap().putLong("time", new Date().getTime());
                        // This second put on the same path replaces the first item, now with the
                        // bitmap from Util.getCroppedBitmap at 280 and 280 as an asset.
                        dataMapRequest.getDataMap().putAsset("profileimage", Util.toAsset(Util.getCroppedBitmap(imageObject.getBitmap(), 280, 280)));
                        PutDataRequest request = dataMapRequest.asPutDataRequest();
                        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

}
