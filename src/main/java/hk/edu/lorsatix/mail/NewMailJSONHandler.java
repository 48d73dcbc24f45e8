/*
 * Loads the user's mail as a JSON array and turns each element into a NewMail for a done listener.
 * The request URL carries user id, password and pad value as query parameters. It is both the
 * network address and the Volley cache key, so cached and network loads must be built from the
 * same three values. With fromCache, the last stored response is read on a background thread and
 * parsed on the main thread. Otherwise a network request is queued, and a network error goes to
 * the fail listener if one is set.
 */
package hk.edu.lorsatix.mail;

import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMailJSONHandler {
    /**
     * The base ends in "?" so the parameters are appended directly.
     */
    public static String url = "https://cl.school.example/mobile/common/mail/mail.php?";

    private Handler.DoneListener<ArrayList<NewMail>> doneListener;

    /**
     * Optional; callers set it right after the constructor, which has already queued the request.
     */
    private Handler.FailListener failListener;

    protected ArrayList<NewMail> datas = new ArrayList<>();

    public NewMailJSONHandler(Handler.DoneListener<ArrayList<NewMail>> doneListener, final String id, final String pw, final int pad, boolean fromCache, boolean shouldCache) {
        setDoneListener(doneListener);

        // Uri.encode escapes id and pw, so an id of "a b" becomes "a%20b"; pad is appended as a
        // plain number, e.g. "&pad=-1".
        final String requestUrl = url + "username=" + Uri.encode(id) + "&password=" + Uri.encode(pw) + "&pad=" + pad;

        if (fromCache) {
            // Read the last cached response instead of hitting the network
            new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... params) {
                    Cache cache = AppController.getInstance().getRequestQueue().getCache();
                    // Looked up by the full URL with parameters, so different credentials find
                    // different cache entries.
                    Cache.Entry entry = cache.get(requestUrl);
                    if (entry != null) {
                        try {
                            return new String(entry.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty string comes back when nothing is cached; new JSONArray("") then
                    // throws, and neither listener is called.
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    try {
                        init(new JSONArray(s));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadFile(requestUrl, shouldCache);
        }
    }

    /**
     * Each element must have all five keys, or getString or getLong throws and parsing stops.
     * Names, address and subject are trimmed; the HTML content is kept as is.
     */
    private void init(JSONArray jsonArray) {
        try {
            int size = jsonArray.length();

            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                NewMail item = new NewMail();

                item.setSender(jsonObject.getString("fromName").trim());
                item.setSenderAddress(jsonObject.getString("fromAddr").trim());
                item.setSubject(jsonObject.getString("subject").trim());
                item.setContent(jsonObject.getString("content"));
                // udate is in seconds: 1500000000 becomes 1500000000000 ms.
                item.setDate(jsonObject.getLong("udate") * 1000L);

                getDatas().add(item);
            }


            // Called once, after all elements, with the datas list itself.
            getDoneListener().doneHandling(getDatas());

        } catch (Exception e) {
            // Parse errors are only printed; the fail listener is reserved for network errors.
            e.printStackTrace();
        }
    }

    private void loadFile(String url, boolean shouldCache) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                init(jsonArray);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // The null check allows a handler built without setFailListener, as the cached
                // load is.
                if (getFailListener() != null)
                    getFailListener().failHandling();
            }
        });
        // Only a cached response lets a later fromCache handler for the same URL find data.
        jsonArrayRequest.setShouldCache(shouldCache);
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "mail_req");
    }

    public ArrayList<NewMail> getDatas() {
        return datas;
    }

    public Handler.DoneListener<ArrayList<NewMail>> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(Handler.DoneListener<ArrayList<NewMail>> doneListener) {
        this.doneListener = doneListener;
    }

    public Handler.FailListener getFailListener() {
        return failListener;
    }

    public void setFailListener(Handler.FailListener failListener) {
        this.failListener = failListener;
    }
}
