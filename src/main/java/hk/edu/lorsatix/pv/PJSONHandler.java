package hk.edu.lorsatix.pv;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the school's photo albums.
 * <p>
 * url answers a JSON object, one entry per album in "data":
 * {"data": [{"id": "a1", "title": "Speech Day", "date": 1765000000, "count": 4,
 *            "thumbnail": "http://www.school.example/photos/thumb/a1.png"}, ...]}
 * date is in Unix seconds; thumbnail may answer with a redirect (HomeFragment and PVFragment follow it).
 * <p>
 * albumUrl + id (PAlbumDetailActivity) answers the photos of one album, in order:
 * {"id": "a1", "title": "Speech Day", "data": [{"url": "http://www.school.example/photos/album/a1/0.png"}, ...]}
 */
public class PJSONHandler {
    public static String url = "http://www.school.example/photos/albums.php";
    public static String albumUrl = "http://www.school.example/photos/album.php?id=";
    private XMLHandlerVolley.DoneListener<Album> doneListener;
    protected ArrayList<Album> datas = new ArrayList<>();

    public PJSONHandler(XMLHandlerVolley.DoneListener<Album> doneListener) {
        setDoneListener(doneListener);
        loadFile(url);
    }

    /**
     * Any missing field aborts the parse, and the listener is not called.
     */
    private void init(JSONObject response) {
        try {
            JSONArray items = response.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Album data = new Album();
                data.setId(item.getString("id"));
                data.setTitle(item.getString("title"));
                data.setDate(item.getLong("date") * 1000l);
                data.setThumbnail(item.getString("thumbnail"));
                data.setCount(item.getInt("count"));
                getDatas().add(data);
            }
            getDoneListener().xmlDoneHandling(getDatas());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFile(String url) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        init(response);
                    }
                }, new Response.ErrorListener() {
            // A failed request calls nothing, so the done listener never fires.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "photo_req");
    }

    public ArrayList<Album> getDatas() {
        return datas;
    }

    public XMLHandlerVolley.DoneListener<Album> getDoneListener() {
        return doneListener;
    }

    public void setDoneListener(XMLHandlerVolley.DoneListener<Album> doneListener) {
        this.doneListener = doneListener;
    }
}
