/*
 * Fetches the homepage news feed as one JSON object and turns it into a list of HomepageItem
 * objects for a done listener. The constructor picks one of two paths. With fromCache, it reads
 * the bytes Volley last stored for the feed URL on a background thread and parses them back on the
 * main thread. Otherwise it queues a network GET. Both paths end in init, which appends the parsed
 * items to the datas list and passes that list to the listener.
 */
package hk.edu.lorsatix.home;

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

public class HomepageJSONHandler {
    /**
     * Besides being the request address, this URL is the key the cache path looks up, so it must
     * equal the URL the network request was queued with.
     */
    public static String url = "http://www.school.example/newsapp.php";

    private XMLHandlerVolley.DoneListener<HomepageItem> doneListener;

    /**
     * init only appends to this list, so parsing twice on one instance would put both results in
     * the same list.
     */
    protected ArrayList<HomepageItem> datas = new ArrayList<HomepageItem>();

    /**
     * shouldCache matters only on the network path; with fromCache nothing is requested, and the
     * cache is only read.
     */
    public HomepageJSONHandler(XMLHandlerVolley.DoneListener<HomepageItem> doneListener, boolean fromCache, boolean shouldCache) {
        setDoneListener(doneListener);

        if (fromCache) {
            // Read the last cached response instead of hitting the network
            new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... params) {
                    // Volley's cache is keyed by request URL here; get returns null when no
                    // response for the feed was ever stored.
                    Cache cache = AppController.getInstance().getRequestQueue().getCache();
                    Cache.Entry entry = cache.get(url);
                    if (entry != null) {
                        try {
                            return new String(entry.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty string comes back when nothing is cached or decoding fails; new
                    // JSONObject("") then throws, the exception is printed, and no items or
                    // listener call follow.
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    // onPostExecute runs on the main thread, so init and the listener it calls run
                    // there too.
                    super.onPostExecute(s);
                    try {
                        init(new JSONObject(s));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadFile(url, shouldCache);
        }
    }

    /**
     * The six arrays are parallel, one entry per news item, and the length of title drives the
     * loop. Any other array shorter than title makes getString throw. The catch then ends parsing
     * before the listener is called.
     */
    private void init(JSONObject jsonObject) {
        try {

            JSONArray title = jsonObject.getJSONArray("title");
            JSONArray date = jsonObject.getJSONArray("date");
            JSONArray content = jsonObject.getJSONArray("content");
            JSONArray id = jsonObject.getJSONArray("id");

            JSONArray image = jsonObject.getJSONArray("image");
            JSONArray attachment = jsonObject.getJSONArray("attachment");

            for (int i = 0; i < title.length(); i++) {
                HomepageItem item = new HomepageItem();

                item.setTitle(title.getString(i));
                // The feed gives seconds as a string: "1500000000" parses to an int, and the long
                // literal 1000l makes the product a long, 1500000000000 ms, without int overflow.
                item.setDate(Integer.parseInt(date.getString(i)) * 1000l);
                item.setContent(content.getString(i));
                item.setId(id.getString(i));

                if (!image.isNull(i)) {
                    // The image URL is built from the item id and the file name, with spaces
                    // escaped: "my pic.jpg" becomes "my%20pic.jpg".
                    item.setImage("http://www.school.example/datafiles/image/" + item.getId() + "/" + image.getString(i).replace(" ", "%20"));
                }

                // A null or non-array attachment entry is skipped, leaving the item with no
                // attachments.
                if (!attachment.isNull(i) && attachment.get(i) instanceof JSONArray) {
                    JSONArray atts = attachment.getJSONArray(i);
                    for (int j = 0; j < atts.length(); j++) {
                        item.addAttachment(atts.getString(j));
                    }

                }

                getDatas().add(item);
            }

            // The listener receives the same list object that getDatas returns, not a copy.
            getDoneListener().xmlDoneHandling(getDatas());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadFile(String url, boolean shouldCache) {
        // A null request body with GET; the parsed JSONObject goes straight to init.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                init(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request hands over the empty list, so the caller stops waiting.
                getDoneListener().xmlDoneHandling(getDatas());
            }
        });
        // Only a cached response lets a later fromCache handler find data under this URL.
        jsObjRequest.setShouldCache(shouldCache);
        // The tag groups this request in the app's queue under a fixed name.
        AppController.getInstance().addToRequestQueue(jsObjRequest, "homepage_req");
    }

    public ArrayList<HomepageItem> getDatas() {
        return datas;
    }

    public XMLHandlerVolley.DoneListener<HomepageItem> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<HomepageItem> doneListener) {
        this.doneListener = doneListener;
    }
}
