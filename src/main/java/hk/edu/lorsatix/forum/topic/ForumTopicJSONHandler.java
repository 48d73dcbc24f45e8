package hk.edu.lorsatix.forum.topic;

import hk.edu.lorsatix.dbsandroidlibrary.tools.Handler;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;
import hk.edu.lorsatix.dbsandroidlibrary.tools.utils.EncryptUtil;

import java.util.ArrayList;

/**
 * The ForumTopicJSONHandler class loads the ForumTopic list of one forum category. The list has the
 * shape of the latest topics (each topic names its category), so ForumLatestTopicJSONHandler parses it.
 */
public class ForumTopicJSONHandler extends ForumLatestTopicJSONHandler {
	private static String url = "https://forum.school.example/forum/output_topic.php?token=";

	/**
	 * Construct the handler and start loading the topics of the given category, in the server's order.
	 * 
	 * @param cateId
	 *            the forum category ID
	 * @param cateName
	 *            the forum category name (the list names each topic's category itself)
	 * @param sid
	 *            the student ID of the user
	 * @param doneListener
	 *            an interface to handle the event after the topics are loaded (given null if loading fails)
	 */
	public ForumTopicJSONHandler(String cateId, String cateName, String sid,
			final XMLHandlerVolley.DoneListener<ForumTopic> doneListener) {
		super(new Handler.DoneListener<ArrayList<ForumTopic>>() {
			@Override
			public void doneHandling(ArrayList<ForumTopic> topics) {
				doneListener.xmlDoneHandling(topics);
			}
		}, url + EncryptUtil.encryptMD5("SALT" + sid + "SALT") + "&sid=" + sid + "&categoryId=" + cateId);
	}
}
