package hk.edu.lorsatix.forum.msg;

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

/**
 * The ForumMsgJSONHandler class represents a JSON file loading and processing engine for ForumMsg.
 */
public class ForumMsgJSONHandler {
	private static String url = "https://forum.school.example/forum/output.php?token=";
	private XMLHandlerVolley.DoneListener<ForumMsg> doneListener;
	protected ArrayList<ForumMsg> messages;

	/**
	 * Construct the handler and start loading the messages of the given topic.
	 * 
	 * @param cateId
	 *            the forum category ID
	 * @param topicId
	 *            the forum topic ID
	 * @param sid
	 *            the student ID of the user
	 * @param doneListener
	 *            an interface to handle the event after the messages are loaded (given null if loading fails)
	 */
	public ForumMsgJSONHandler(String cateId, String topicId, String sid,
			XMLHandlerVolley.DoneListener<ForumMsg> doneListener) {
		messages = new ArrayList<>();
		setDoneListener(doneListener);
		loadFile(url + EncryptUtil.encryptMD5("SALT" + sid + "SALT") + "&sid=" + sid + "&categoryId=" + cateId
				+ "&topicId="
				+ topicId);
	}

	/**
	 * Initialize the message list with the information received from the JSON object. The messages won't
	 * be sorted. When done, call the doneListener interface to handle the event.
	 * 
	 * @param response
	 *            a JSON object, usually obtained by Volley library
	 */
	private void init(JSONObject response) {
		try {
			JSONArray resultArray = response.getJSONArray("data");
			for (int i = 0; i < resultArray.length(); i++) {
				ForumMsg forumMsg = new ForumMsg();
				forumMsg.setId(resultArray.getJSONObject(i).getString("id"));
				forumMsg.setMsg(resultArray.getJSONObject(i).getString("msg"));
				forumMsg.setSid(resultArray.getJSONObject(i).getString("sid"));
				forumMsg.setName(resultArray.getJSONObject(i).getString("name"));
				forumMsg.setClassName(resultArray.getJSONObject(i).getString("class"));
				forumMsg.setAnon(resultArray.getJSONObject(i).getString("anon"));
				forumMsg.setImgLink(resultArray.getJSONObject(i).getString("imgLink"));
				forumMsg.setDate(resultArray.getJSONObject(i).getString("timestamp"));
				messages.add(forumMsg);
			}
			doneListener.xmlDoneHandling(messages);
		} catch (Exception e) {
			e.printStackTrace();
			doneListener.xmlDoneHandling(null);
		}
	}

	/**
	 * File loading part, which eventually call the private init method.
	 * 
	 * @param url
	 *            the link of the JSON file
	 */
	private void loadFile(final String url) {
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						init(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						doneListener.xmlDoneHandling(null);
					}
				});
		jsonObjReq.setShouldCache(false);
		AppController.getInstance().addToRequestQueue(jsonObjReq, "ForumMsg_req");
	}

	/**
	 * Set the doneListener.
	 * 
	 * @param doneListener
	 *            an interface to handle the event after the messages are loaded
	 */
	public void setDoneListener(XMLHandlerVolley.DoneListener<ForumMsg> doneListener) {
		this.doneListener = doneListener;
	}
}
