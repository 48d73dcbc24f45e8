/*
 * Downloads a JSON array that maps smart-card IDs to student IDs and hands the result as a map to
 * a done listener. The constructor stores the listener and immediately queues an uncached Volley
 * request. On success, init fills cardToStudent. On a parse error or a network error, the listener
 * still receives the map, which may then be partial or empty, so the caller gets a result in each
 * of these cases.
 */
package hk.edu.lorsatix.nfc;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CardJSONHandler {
  public static String url = "https://cards.school.example/studcard.php";

  /**
   * Keys are card IDs lowercased by init, so lookups must lowercase too, as NFCActivity does. If a
   * card ID appears twice, the later student ID overwrites the earlier one.
   */
  protected Map<String, String> cardToStudent = new HashMap<>();

  private Handler.DoneListener<Map<String, String>> doneListener;

  public CardJSONHandler(Handler.DoneListener<Map<String, String>> done) {
    setDoneListener(done);
    loadFile(url);
  }

  /**
   * An exception partway through the array stops the loop. Entries read before it stay in the map
   * and are delivered by the catch branch.
   */
  private void init(JSONArray JSONArr) {
    try {
      for (int i = 0; i < JSONArr.length(); i++) {
        cardToStudent.put(JSONArr.getJSONObject(i).getString("id_smartcard").toLowerCase(), JSONArr.getJSONObject(i).getString("id_student"));
      }
      getDoneListener().doneHandling(getDatas());
    } catch (Exception e) {
      e.printStackTrace();
      getDoneListener().doneHandling(getDatas());
    }
  }

  private void loadFile(String url) {
    JsonArrayRequest r = new JsonArrayRequest(url,
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray JSONArr) {
            init(JSONArr);
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        getDoneListener().doneHandling(getDatas());
      }
    }
    );
    // Caching is off, so each scan fetches the current card list instead of a stored response.
    r.setShouldCache(false);
    AppController.getInstance().addToRequestQueue(r, "card_to_id_req");
  }

  public Map<String, String> getDatas() {
    return cardToStudent;
  }

  public Handler.DoneListener<Map<String, String>> getDoneListener() {
    return doneListener;
  }

  public void setDoneListener(Handler.DoneListener<Map<String, String>> doneListener) {
    this.doneListener = doneListener;
  }
}
