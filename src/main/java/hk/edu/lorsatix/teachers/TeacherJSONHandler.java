/*
 * Loads the staff list JSON either from Volley's cache or from the network, turns each element of
 * its "data" array into a Teacher, and passes the list to a DoneListener. A constructor flag picks
 * exactly one source. With loadFromCache, the cache entry for the URL is read on a background
 * thread. Otherwise a GET is queued, and shouldCache decides whether its response is stored. Both
 * paths end in init, which builds the list and calls the listener.
 */
package hk.edu.lorsatix.teachers;

import android.os.AsyncTask;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherJSONHandler {

    public static String url = "http://m-poll.school.example/poller/load_staff_info.php";
    /**
     * Filled by init and handed to the listener as is; each handler runs init at most once along
     * the paths shown.
     */
    protected ArrayList<Teacher> datas = new ArrayList<>();
    private XMLHandlerVolley.DoneListener<Teacher> doneListener;

    public TeacherJSONHandler(XMLHandlerVolley.DoneListener<Teacher> doneListener, boolean loadFromCache, boolean shouldCache) {
        setDoneListener(doneListener);

        if (loadFromCache)
            new AsyncTask<String, Void, String>() {
                protected String doInBackground(String... params) {
                    String responseString = "";
                    // The key is the bare URL, matching the GET in loadFile, so an entry exists
                    // only after a network load made with shouldCache true.
                    Cache.Entry entry = AppController.getInstance().getRequestQueue().getCache().get(TeacherJSONHandler.url);

                    if (entry != null)
                        try {
                            responseString = new String(entry.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    return responseString;
                }

                protected void onPostExecute(String responseString) {
                    super.onPostExecute(responseString);
                    try {
                        // With no cache entry the empty string fails to parse, the JSONException
                        // is only logged, and the listener is never called.
                        init(new JSONObject(responseString));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadFile(url, shouldCache);
    }

    private void init(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Teacher data = new Teacher();
                // The name is cut before the first " (", so "A B (C)" becomes "A B"; a name
                // without it is kept whole.
                data.setName(object.getString("ENNAME").split(" \\(")[0]);
                data.setInit(object.getString("INITIAL"));
                getDatas().add(data);
            }
            // The listener runs only after every element has parsed; one bad element aborts the
            // loop, leaves the list partly filled and skips the callback.
            getDoneListener().xmlDoneHandling(getDatas());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFile(String url, boolean shouldCache) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        init(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Controls whether Volley stores this response, which a later cache-only load reads.
        jsonObjectRequest.setShouldCache(shouldCache);
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "teacher_req");
    }

    public ArrayList<Teacher> getDatas() {
        return datas;
    }

    public XMLHandlerVolley.DoneListener<Teacher> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<Teacher> doneListener) {
        this.doneListener = doneListener;
    }
}
