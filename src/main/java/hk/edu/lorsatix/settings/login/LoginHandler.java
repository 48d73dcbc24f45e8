/*
 * Looks up an account on the school server and, when the result is accepted, copies the returned
 * profile into shared preferences. The constructor installs the listeners, using empty ones in
 * place of null, and starts a Volley GET through loadFile. The response goes to initFromNFC, which
 * accepts it as is, or to initFromLogin, which first compares digests of the lowercased id and
 * password with the "cash" and "hash" fields. addToSharedPreferences writes the fields, starts
 * push registration, fires the done listener and refreshes the timetable widget. A request error
 * or a JSONException fires the fail listener instead.
 */
package hk.edu.lorsatix.settings.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.appwidget.TimetableProvider;
import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.PushUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler {

    private Handler.DoneListener<String> doneListener;
    private Handler.FailListener failListener;

    /**
     * Constructing the object starts the request, so the caller does not need to keep a reference.
     */
    public LoginHandler(final Context context, String uid, final String password, final boolean isNfc, final boolean skipCheck, Handler.DoneListener<String> dl, Handler.FailListener fl){
        if (dl == null){
            setDoneListener(new Handler.DoneListener<String>() {
                @Override
                public void doneHandling(String s) {

                }
            });
        }
        else{
            setDoneListener(dl);
        }
        if (fl == null){
            setFailListener(new Handler.FailListener() {
                @Override
                public void failHandling() {

                }
            });
        }
        else{
            setFailListener(fl);
        }
        loadFile(context, uid, password, isNfc, skipCheck);
    }

    private void addToSharedPreferences(Context context, JSONObject ret) throws JSONException {
        SharedPreferences.Editor sp = SettingsUtil.getSharedPreference(context).edit();
        sp.putString("eclass.sid", ret.getString("uid"));
        // A uid of eight characters or fewer is flagged as a teacher. The same length rule picks
        // the endpoint in loadFile.
        sp.putBoolean("eclass.teacher", ret.getString("uid").length() <= 8);
        sp.putString("eclass.class", ret.isNull("ClassName") ? "" : ret.getString("ClassName"));
        if (!ret.isNull("ClassName")) {
            String className = ret.getString("ClassName");
            // The class name's inner characters must parse as an int. For "A10G", substring(1,3)
            // is "10", which is at least 10, and "10G" contains "G", so the flag is true. A
            // non-numeric middle throws NumberFormatException, which the JSONException handlers do
            // not catch.
            if (Integer.parseInt(className.substring(1, className.length() - 1)) >= 10 && (
                    className.contains("L") || className.substring(1).contains("G"))) {
                sp.putBoolean("eclass.", true);
            } else {
                sp.putBoolean("eclass.", false);
            }
        }
        String engName = ret.getString("NameEng");
        if (!engName.equals("")) {
            // Drops a bracketed prefix: "(X) Y" becomes " Y", keeping the leading space.
            if (engName.contains("(")) {
                sp.putString("eclass.engname", engName.substring(engName.indexOf(")") + 1));
            } else {
                sp.putString("eclass.engname", engName);
            }
        }
        sp.putString("eclass.chinname", ret.getString("NameChi"));
        sp.apply();
        PushUtil.registerInBackground(context);
        // The done listener fires before the widget refresh below. LoginFragment's doneLoginIn
        // also refreshes the widget.
        getDoneListener().doneHandling("");
        SettingsUtil.refreshWidget(context, TimetableProvider.class, AppController.getInstance());
    }

    private void initFromLogin(Context context, String uid, @Nullable String password, JSONObject ret, boolean skipCheck) {
        try {
            String cash = ret.getString("cash").trim();
            String hash = ret.getString("hash").trim();
            // Both id and password are lowercased before hashing, and a null password hashes as
            // "".
            uid = uid.toLowerCase();
            String pw;
            if (password != null) {
                pw = password.toLowerCase();
            } else {
                pw = "";
            }
            // The login is rejected only when both digests differ and skipCheck is false. A match
            // on either digest, or skipCheck, accepts it.
            if (!cash.equals(EncryptUtil.encryptMD5(uid + "|CASH_SALT_PLACEHOLDER|" + EncryptUtil.encryptMD5(pw)))
                    && !hash.equals(EncryptUtil.encryptMD5(uid + pw + "HASH_SALT_PLACEHOLDER")) && !skipCheck) {
                getFailListener().failHandling();
            }
            else {
                addToSharedPreferences(context, ret);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            getFailListener().failHandling();
        }
    }

    /**
     * The NFC path skips the credential check and stores the profile at once.
     */
    private void initFromNFC(Context context, JSONObject ret) {
        try {
            addToSharedPreferences(context, ret);
        } catch (JSONException e) {
            e.printStackTrace();
            getFailListener().failHandling();
        }
    }

    private void loadFile(final Context context, final String uid, final String password, final boolean isNfc, final boolean skipCheck) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                "https://eclass.school.example/help/auth/eauth-json" + (uid.length() <= 8 ? "" : "s") + ".php?uid=" + uid, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject ret) {
                        if (isNfc) {
                            initFromNFC(context, ret);
                        } else {
                            initFromLogin(context, uid, password, ret, skipCheck);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getFailListener().failHandling();
                    }
                });
        // Caching is off so that every login gets a fresh response.
        req.setShouldCache(false);
        // The request goes through the app-wide queue, and Volley delivers both callbacks on the
        // main thread.
        AppController.getInstance().addToRequestQueue(req, "login_req");
    }

    public Handler.DoneListener<String> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(Handler.DoneListener<String> doneListener) {
        this.doneListener = doneListener;
    }

    public Handler.FailListener getFailListener() {
        return failListener;
    }

    public void setFailListener(Handler.FailListener failListener) {
        this.failListener = failListener;
    }
}
