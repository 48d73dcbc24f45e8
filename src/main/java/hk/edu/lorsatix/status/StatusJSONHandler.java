/*
 * Gets a user's status text from the status endpoint and passes it to a DoneListener, possibly
 * twice: once from Volley's disk cache and once from the network. The constructor starts a
 * background read of the cache entry for the request URL and then queues a cached GET. Both paths
 * pass the raw body to init, which parses the "status" field, stores it and calls the listener.
 * Which of the two callbacks comes first is not fixed.
 */
package hk.edu.lorsatix.status;

import android.os.AsyncTask;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class StatusJSONHandler {

    public static String url = "https://cl.school.example/mobile/common/social/status.php";
    protected String status;

    private Handler.DoneListener<String> doneListener;

    public StatusJSONHandler(Handler.DoneListener<String> doneListener, final String sid) {
        setDoneListener(doneListener);

        // Show the cached status first, then fetch a fresh one
        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... params) {
                String responseString = "";
                // The cache key must match the URL built for loadFile exactly, because Volley keys
                // entries by URL; when there is no entry the result stays empty.
                Cache.Entry entry = AppController.getInstance().getRequestQueue().getCache().get(StatusJSONHandler.url + "?sid=" + sid + "&token=" + EncryptUtil.encryptMD5("STATUS_TOKEN_SALT" + sid));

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
                // onPostExecute runs on the main thread; an empty string fails to parse in init,
                // so with no cache the listener waits for the network.
                init(responseString);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        loadFile(url + "?sid=" + sid + "&token=" + EncryptUtil.encryptMD5("STATUS_TOKEN_SALT" + sid));
    }

    private void init(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // If "status" is missing or the body is not JSON, the exception is caught and only
            // logged, and the listener is not called.
            status = jsonObject.getString("status");
            getDoneListener().doneHandling(getStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFile(String url) {
        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                init(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the listener hears nothing, so the caller may be
                // left with only the cached status.
                error.printStackTrace();
            }
        });

        // Caching the response is what lets the next handler's background read find an entry.
        stringRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(stringRequest, "get_status_req");
    }

    public Handler.DoneListener<String> getDoneListener() {
        return doneListener;
    }

    public String getStatus() {
        return status;
    }

    public void setDoneListener(Handler.DoneListener<String> doneListener) {
        this.doneListener = doneListener;
    }
}
