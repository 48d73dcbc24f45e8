/*
 * Fetches the forum category list from the server as JSON and passes it to a DoneListener. The
 * constructor stores the listener, builds an MD5 token from the session id and queues a POST on
 * AppController's Volley queue at once. On success, init turns the "data" array into ForumCate
 * objects. On a network error or a parse failure, the listener receives null.
 */
package hk.edu.lorsatix.forum.cate;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumCateJSONHandler {
    /**
     * Filled by init from one response; each handler sends one request, so the list starts empty.
     */
    protected ArrayList<ForumCate> cateList = new ArrayList<>();
    private XMLHandlerVolley.DoneListener<ForumCate> doneListener;
    /**
     * The constructor appends the hash, then an sid parameter carrying the raw session id.
     */
    private static String url = "https://school-forum.example/forum/output_category.php?token=";

    public ForumCateJSONHandler(String sid, XMLHandlerVolley.DoneListener<ForumCate> doneListener) {
        setDoneListener(doneListener);
        // The token is the MD5 of the session id with the same fixed string on both sides.
        String hash = EncryptUtil.encryptMD5("SALT_PLACEHOLDER" + sid + "SALT_PLACEHOLDER");
        loadFile(url + hash + "&sid=" + sid);
    }

    /**
     * Expects {"data":[{"id":..,"name":..,"topicCount":..},..]}; for example one entry with id "3"
     * and topicCount 5 gives one category with 5 topics. A missing key or a non-integer count
     * throws, so the listener gets null rather than a partial list.
     */
    private void init(JSONObject output) {
        try {
            JSONArray data = output.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                ForumCate cate = new ForumCate();
                cate.setId(data.getJSONObject(i).getString("id"));
                cate.setName(data.getJSONObject(i).getString("name"));
                cate.setTopicCount(data.getJSONObject(i).getInt("topicCount"));
                cateList.add(cate);
            }

            doneListener.xmlDoneHandling(cateList);
        } catch (Exception e) {
            e.printStackTrace();
            doneListener.xmlDoneHandling(null);
        }
    }

    private void loadFile(String url) {
        // Sends a POST with no body; every parameter travels in the URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {
                        init(result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP errors report null, as parse failures do, so the caller keeps
                // what it already shows.
                doneListener.xmlDoneHandling(null);
            }
        });
        // With caching off, every refresh asks the server instead of reusing an earlier response.
        jsObjRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsObjRequest, "forumCate_req");
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<ForumCate> doneListener) {
        this.doneListener = doneListener;
    }
}
