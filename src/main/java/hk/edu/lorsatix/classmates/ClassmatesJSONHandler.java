/*
 * Fetches the classmate list for one class as a JSON array and reports it through a done listener,
 * sometimes more than once. The constructor starts two paths together. A background task reads any
 * cached copy for the request URL from the request queue's cache and parses it, while a network
 * request fetches fresh data. Each successful parse replaces datas and calls the listener. A
 * network error reports whatever datas holds at that moment.
 */
package hk.edu.lorsatix.classmates;

import android.os.AsyncTask;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.SettingsUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassmatesJSONHandler {
	public static String url = "https://cl.school.example/mobile/common/social/classmate.php";

	protected ArrayList<Classmate> datas;
	private Handler.DoneListener<ArrayList<Classmate>> doneListener;

	public ClassmatesJSONHandler(Handler.DoneListener<ArrayList<Classmate>> listener, String cl) {
		datas = new ArrayList<>();
		setDoneListener(listener);
		// The cache lookup and the network request use this same string, which is why the cached
		// copy can be found.
		final String requestURL = url + "?token=" + EncryptUtil.encryptMD5("TOKEN_SALT" + cl) + "&cl=" + cl;
		// Serve the cached response first, then fetch a fresh copy
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				// When nothing is cached the result stays empty. new JSONArray("") then throws,
				// the exception is caught, and the cache path never calls the listener.
				String result = "";
				Cache cache = AppController.getInstance().getRequestQueue().getCache();
				Cache.Entry entry = cache.get(requestURL);
				if (entry != null)
					try {
						result = new String(entry.data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread, so init and the listener it calls run
				// there as well.
				super.onPostExecute(result);
				try {
					init(new JSONArray(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		loadFile(requestURL);
	}

	/**
	 * A missing field throws, the exception is caught, and the listener is skipped. Any items
	 * added before the failure stay in datas.
	 */
	private void init(JSONArray array) {
		try {
			datas = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jitem = array.getJSONObject(i);
				Classmate item = new Classmate();
				item.setSid(SettingsUtil.getStudentIdAsDbs(jitem.getString("sid")));
				item.setEngname(jitem.getString("name_eng"));
				item.setChiname(jitem.getString("name_chi"));
				item.setStatus(jitem.getString("status"));
				getDatas().add(item);
			}
			getDoneListener().doneHandling(getDatas());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadFile(String url) {
		JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				init(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Passes whatever the cache path has parsed so far, or an empty list if it has
				// parsed nothing.
				getDoneListener().doneHandling(getDatas());
			}
		});
		// Storing the response is what lets the next construction find a cached copy for the same
		// URL.
		request.setShouldCache(true);
		AppController.getInstance().addToRequestQueue(request, "classmates_req");
	}

	public ArrayList<Classmate> getDatas() {
		return datas;
	}

	public Handler.DoneListener<ArrayList<Classmate>> getDoneListener() {
		return doneListener;
	}

	public void setDoneListener(Handler.DoneListener<ArrayList<Classmate>> doneListener) {
		this.doneListener = doneListener;
	}
}
