/*
 * Registers the device for push messages and remembers the registration. registerInBackground
 * fetches a token from InstanceID off the main thread and hands it to sendRegistrationIdToBackend,
 * which posts it with the student ID and device details. Only a successful reply calls
 * storeRegistrationId, which saves the token next to the current app version. getRegistrationId
 * reads that pair back and returns an empty string when the ID is missing or stale.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import hk.edu.lorsatix.dbsandroidlibrary.R;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PushUtil {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String serverUrl = "https://forum.school.example/mobile/android/gcm/register.php";

    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false: a user-recoverable problem shows the Play
        // services error dialog, and anything else finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = SettingsUtil.getSharedPreference(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Integer.MIN_VALUE stands for a missing version; a version mismatch after an app update
        // makes the stored ID count as absent.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != Util.getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    public static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // getToken makes a blocking network call, which is why it sits in
                    // doInBackground; an IOException skips sending the token.
                    String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                    msg = "Device registered, registration ID=" + token;
                    sendRegistrationIdToBackend(context, token);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
            }
        }.execute(null, null, null);
    }

    public static void sendRegistrationIdToBackend(final Context context, final String token) {
        StringRequest strReq = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Because the token is stored only on a successful reply, a failed post saves
                // nothing and getRegistrationId keeps returning an empty string.
                storeRegistrationId(context, token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Before login no sid is stored, so the literal "No Student ID" is sent in its
                // place.
                params.put("sid", SettingsUtil.getSharedPreference(context).getString(SettingsUtil.ECLASS_SID, "No Student ID"));
                params.put("app_version", context.getResources().getString(R.string.app_version));
                params.put("reg_id", token);
                params.put("device", Build.DEVICE);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "gcm_reg_req");
    }

    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = SettingsUtil.getSharedPreference(context);
        // Saving the version with the ID lets getRegistrationId discard the ID after an app
        // update.
        int appVersion = Util.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

}
