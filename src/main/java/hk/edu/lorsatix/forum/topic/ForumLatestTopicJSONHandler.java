package hk.edu.lorsatix.forum.topic;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import hk.edu.lorsatix.dbsandroidlibrary.app.AppController;
import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ForumLatestTopicJSONHandler class represents a JSON file loading and processing engine for the latest
 * ForumTopic list.
 */
public class ForumLatestTopicJSONHandler {
	private static String url = "https://forum.school.example/forum/output_topic_new.php?token=";
	private Handler.DoneListener<ArrayList<ForumTopic>> doneListener;
	protected ArrayList<ForumTopic> topics;

	/**
	 * Construct the handler and start loading the latest topics.
	 * 
	 * @param sid
	 *            the student ID of the user
	 * @param doneListener
	 *            an interface to handle the event after the topics are loaded (given null if loading fails)
	 */
	public ForumLatestTopicJSONHandler(String sid, Handler.DoneListener<ArrayList<ForumTopic>> doneListener) {
		this(doneListener, url + EncryptUtil.encryptMD5("SALT" + sid + "SALT") + "&sid=" + sid + "&limit=10");
	}

	/** Loads a topic list of this shape from the given link (ForumTopicJSONHandler: one category's topics). */
	protected ForumLatestTopicJSONHandler(Handler.DoneListener<ArrayList<ForumTopic>> doneListener, String link) {
		topics = new ArrayList<>();
		setDoneListener(doneListener);
		loadFile(link);
	}

	/**
	 * Initialize the topic list with the information received from the JSON object.
	 * When done, call the doneListener interface to handle the event.
	 * 
	 * @param response
	 *            a JSON object, usually obtained by Volley library
	 */
	private void init(JSONObject response) {
		try {
			JSONArray resultArray = response.getJSONArray("data");
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject object = resultArray.getJSONObject(i);
				ForumTopic forumTopic = new ForumTopic();
				forumTopic.setId(String.valueOf(object.getInt("id")));
				forumTopic.setName(object.getString("name"));
				forumTopic.setCreatorSid(object.getString("creatorSid"));
				forumTopic.setCreatorName(object.getString("creatorName"));
				forumTopic.setCreatorClass(object.getString("creatorClass"));
				forumTopic.setCreateTime(object.getString("createTime"));
				forumTopic.setLastUpdateSid(object.getString("lastUpdateSid"));
				forumTopic.setLastUpdateName(object.getString("lastUpdateName"));
				forumTopic.setLastUpdateClass(object.getString("lastUpdateClass"));
				forumTopic.setDate(object.getString("lastUpdateTime"));
				forumTopic.setMessageCount(object.getInt("messageCount"));
				forumTopic.setCateId(object.getString("categoryId"));
				forumTopic.setCateName(object.getString("categoryName"));
				topics.add(forumTopic);
			}
			doneListener.doneHandling(topics);
		} catch (Exception e) {
			e.printStackTrace();
			doneListener.doneHandling(null);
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
						doneListener.doneHandling(null);
					}
				});
		jsonObjReq.setShouldCache(false);
		AppController.getInstance().addToRequestQueue(jsonObjReq, "ForumTopic_req");
	}

	public void setDoneListener(Handler.DoneListener<ArrayList<ForumTopic>> doneListener) {
		this.doneListener = doneListener;
	}
}
