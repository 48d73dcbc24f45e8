/*
 * Loads a playlist's items from the YouTube Data API as JSON, turns each into a Video, and passes
 * the whole list to a DoneListener. The constructor picks the source. With fromCache it reads the
 * response Volley stored for the same URL on a background thread; otherwise it sends a GET through
 * the app's request queue. Both paths end in init, which runs on the main thread and calls the
 * listener once per successful parse.
 */
package hk.edu.lorsatix.pv;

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

public class VJSONHandler {
    /**
     * Also serves as the cache key: Volley stores a GET under its URL, so the cache lookup in the
     * constructor must use this exact string.
     */
    public static String url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=20&playlistId=UUdqRwSotQRLAiz50Vi2BqQg&key=YOUR_API_KEY";
    private XMLHandlerVolley.DoneListener<Video> doneListener;
    /**
     * Filled by init and handed to the listener as the same list object, so callers receive the
     * handler's live list.
     */
    protected ArrayList<Video> datas = new ArrayList<>();

    public VJSONHandler(XMLHandlerVolley.DoneListener<Video> doneListener, boolean fromCache, boolean useCache) {
        setDoneListener(doneListener);
        // useCache is ignored on this path; the cached bytes are decoded as UTF-8 and parsed in
        // onPostExecute on the main thread.
        if (fromCache)
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    Cache cache = AppController.getInstance().getRequestQueue().getCache();
                    Cache.Entry entry = cache.get(VJSONHandler.url);
                    if (entry != null) {
                        try {
                            return new String(entry.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    try {
                        init(new JSONObject(s));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadFile(url, useCache);
    }

    /**
     * Each item's snippet must have title, publishedAt, resourceId.videoId and thumbnails. A
     * missing one throws and aborts the whole parse, so the listener is not called for that
     * response.
     */
    private void init(JSONObject response) {
        try {
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
                Video data = new Video();
                data.setTitle(snippet.getString("title"));
                data.setDate(snippet.getString("publishedAt"));
                data.setId(snippet.getJSONObject("resourceId").getString("videoId"));
                // The thumbnail size is chosen in the order standard, high, then medium, taking
                // the first one present.
                if(snippet.getJSONObject("thumbnails").has("standard"))
                    data.setThumbnail(snippet.getJSONObject("thumbnails").getJSONObject("standard").getString("url"));
                else if(snippet.getJSONObject("thumbnails").has("high"))
                    data.setThumbnail(snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                else
                    data.setThumbnail(snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url"));
                getDatas().add(data);
            }
            getDoneListener().xmlDoneHandling(getDatas());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFile(String url, boolean useCache) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        init(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // With useCache true the reply is stored, and a later fromCache handler reads that stored
        // reply.
        req.setShouldCache(useCache);
        AppController.getInstance().addToRequestQueue(req, "video_req");
    }

    public ArrayList<Video> getDatas() {
        return datas;
    }

    public XMLHandlerVolley.DoneListener<Video> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<Video> doneListener) {
        this.doneListener = doneListener;
    }
}
