/*
 * Part of the stand-in school server (see SchoolServer): the forum. Categories, topics and
 * messages start from stubs/data/forum.json; new topics, messages (with images) and deletions
 * live in memory while the server runs.
 */
package stubserver;

import static stubserver.SchoolServer.*;

import java.time.LocalDateTime;
import java.util.*;

final class Forum {
	static final String HOSTS = "forum.school.example,school-forum.example";
	private static final Map<String, Object> SEED = data("forum.json");
	private static final List<Map<String, Object>> CATES = list(SEED, "categories"), TOPICS = new ArrayList<>(), MSGS = new ArrayList<>();
	private static final Map<String, Res> IMAGES = new HashMap<>();

	private Forum() {
	}

	static void register() throws Exception {
		for (Map<String, Object> t : list(SEED, "topics")) TOPICS.add(entry(t, at(t)));
		for (Map<String, Object> m : list(SEED, "messages")) {
			Map<String, Object> e = entry(m, at(m));
			if (m.get("image") != null) IMAGES.put(s(m, "id"), png(s(m, "image"), 480, 320));
			MSGS.add(e);
		}
		route(HOSTS, "/forum/output_category.php", Forum::categories);
		route(HOSTS, "/forum/output_topic.php", Forum::topics);
		route(HOSTS, "/forum/output_topic_new.php", Forum::latestTopics);
		route(HOSTS, "/forum/output.php", Forum::messages);
		route(HOSTS, "/forum/input.php", Forum::post);
		route(HOSTS, "/forum/input_topic.php", Forum::newTopic);
		route(HOSTS, "/forum/hide.php", q -> hide(q, MSGS, "msgId"));
		route(HOSTS, "/forum/hide_topic.php", q -> hide(q, TOPICS, "topicId"));
		route(HOSTS, "/forum/images/*", Forum::categoryImage);
		route(HOSTS, "/forum/upload/*", Forum::upload);
	}

	private static Map<String, Object> entry(Map<String, Object> from, LocalDateTime when) {
		Map<String, Object> e = new LinkedHashMap<>(from);
		e.put("when", when);
		e.put("hidden", Boolean.FALSE);
		return e;
	}

	private static Map<String, Object> category(String id) {
		Map<String, Object> c = find(CATES, "id", id);
		if (c == null) throw new Fail(404, "no such category: " + id);
		return c;
	}

	private static List<Map<String, Object>> visible(List<Map<String, Object>> items, String key, String value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> m : items)
			if (!(Boolean) m.get("hidden") && (key == null || s(m, key).equals(value))) out.add(m);
		return out;
	}

	private static String time(Map<String, Object> m) {
		return fmt((LocalDateTime) m.get("when"), "yyyy-MM-dd HH:mm:ss");
	}

	/** Who wrote a message or topic, as the reader may see it: sid, name, class. */
	private static String[] author(Map<String, Object> m, String reader) {
		Map<String, Object> u = Users.user(s(m, "sid"));
		if (Boolean.TRUE.equals(m.get("anon"))) return new String[] { s(m, "sid").equalsIgnoreCase(reader) ? s(m, "sid") : "", "Anonymous", "" };
		return new String[] { s(m, "sid"), u == null ? s(m, "sid") : s(u, "NameEng"), u == null ? "" : s(u, "ClassName") };
	}

	private static Map<String, Object> topicJson(Map<String, Object> t, String reader) {
		List<Map<String, Object>> msgs = visible(MSGS, "topic", s(t, "id"));
		Map<String, Object> last = msgs.isEmpty() ? t : msgs.get(msgs.size() - 1);
		String[] by = author(t, reader), lastBy = author(last, reader);
		return Json.obj("id", t.get("id"), "name", t.get("name"), "creatorSid", by[0], "creatorName", by[1], "creatorClass", by[2],
				"createTime", time(t), "lastUpdateSid", lastBy[0], "lastUpdateName", lastBy[1], "lastUpdateClass", lastBy[2],
				"lastUpdateTime", time(last), "messageCount", Long.valueOf(msgs.size()), "categoryId", t.get("category"),
				"categoryName", category(s(t, "category")).get("name"));
	}

	private static Map<String, Object> msgJson(Map<String, Object> m, String reader) {
		String[] by = author(m, reader);
		return Json.obj("id", m.get("id"), "msg", m.get("msg"), "sid", by[0], "name", by[1], "class", by[2],
				"anon", Boolean.TRUE.equals(m.get("anon")) ? "1" : "0",
				"imgLink", IMAGES.containsKey(s(m, "id")) ? "http://forum.school.example/forum/upload/" + m.get("id") + ".jpg" : "",
				"timestamp", time(m));
	}

	private static synchronized Res categories(Req q) {
		Users.signed(q, "SALT_PLACEHOLDER", "SALT_PLACEHOLDER");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : CATES)
			out.add(Json.obj("id", c.get("id"), "name", c.get("name"), "topicCount", Long.valueOf(visible(TOPICS, "category", s(c, "id")).size())));
		return json(Json.obj("data", out));
	}

	/** Topics, most recently updated first: of one category, or the latest of all (limit). */
	private static Res topicList(Req q, String category, int limit) {
		String reader = s(Users.signed(q, "SALT", "SALT"), "uid");
		List<Map<String, Object>> topics = new ArrayList<>();
		for (Map<String, Object> t : visible(TOPICS, category == null ? null : "category", category)) topics.add(topicJson(t, reader));
		topics.sort(Comparator.comparing((Map<String, Object> t) -> s(t, "lastUpdateTime")).reversed());
		return json(Json.obj("data", topics.subList(0, Math.min(limit, topics.size()))));
	}

	private static synchronized Res topics(Req q) {
		return topicList(q, s(category(q.need("categoryId")), "id"), Integer.MAX_VALUE);
	}

	private static synchronized Res latestTopics(Req q) {
		return topicList(q, null, q.p("limit") == null ? 10 : Integer.parseInt(q.p("limit")));
	}

	private static Map<String, Object> topic(Req q) {
		Map<String, Object> t = find(visible(TOPICS, "category", q.need("categoryId")), "id", q.need("topicId"));
		if (t == null) throw new Fail(404, "no such topic");
		return t;
	}

	private static synchronized Res messages(Req q) {
		String reader = s(Users.signed(q, "SALT", "SALT"), "uid");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : visible(MSGS, "topic", s(topic(q), "id"))) out.add(msgJson(m, reader));
		return json(Json.obj("data", out));
	}

	private static long nextId(List<Map<String, Object>> items) {
		long max = 0;
		for (Map<String, Object> m : items) max = Math.max(max, Long.parseLong(s(m, "id")));
		return max + 1;
	}

	/** input.php: a message (multipart: categoryId, sid, token, topicId, msg, anon, withImg, img). */
	private static synchronized Res post(Req q) {
		String sid = s(Users.signed(q, "sdg", "sdg"), "uid");
		Map<String, Object> t = topic(q);
		boolean withImg = "1".equals(q.p("withImg"));
		String msg = q.p("msg") == null ? "" : q.p("msg").trim();
		if (withImg && q.files.get("img") == null || !withImg && msg.isEmpty()) throw new Fail(400, "empty message");
		Long id = Long.valueOf(nextId(MSGS));
		Map<String, Object> m = entry(Json.obj("id", id, "topic", t.get("id"), "sid", sid, "msg", msg, "anon", Boolean.valueOf("1".equals(q.p("anon")))),
				LocalDateTime.now());
		if (withImg) IMAGES.put(id.toString(), new Res(200, "image/jpeg", q.files.get("img")));
		MSGS.add(m);
		return json(Json.obj("data", Collections.singletonList(msgJson(m, sid))));
	}

	/** input_topic.php: a topic (multipart: categoryId, sid, token, topic). */
	private static synchronized Res newTopic(Req q) {
		String sid = s(Users.signed(q, "sdg", "sdg"), "uid");
		Map<String, Object> c = category(q.need("categoryId"));
		Map<String, Object> t = entry(Json.obj("id", Long.valueOf(nextId(TOPICS)), "category", c.get("id"), "name", q.need("topic").trim(), "sid", sid),
				LocalDateTime.now());
		TOPICS.add(t);
		return json(Json.obj("category", c.get("name"), "data", Collections.singletonList(topicJson(t, sid))));
	}

	/** hide.php / hide_topic.php: the author hides their own message or topic. */
	private static synchronized Res hide(Req q, List<Map<String, Object>> items, String idParam) {
		String sid = s(Users.signed(q, "sdg", "sdg"), "uid");
		Map<String, Object> m = find(visible(items, null, null), "id", q.need(idParam));
		if (m == null) throw new Fail(404, "not found");
		if (!s(m, "sid").equalsIgnoreCase(sid)) throw new Fail(403, "not yours");
		if (items == TOPICS && !s(m, "category").equals(q.need("categoryId")) || items == MSGS && !s(find(TOPICS, "id", s(m, "topic")), "category").equals(q.need("categoryId")))
			throw new Fail(404, "not in that category");
		m.put("hidden", Boolean.TRUE);
		return json(Json.obj("result", "ok", idParam, m.get("id")));
	}

	/** /forum/images/android_cate_bg_N.jpg */
	private static Res categoryImage(Req q) throws Exception {
		String name = q.path.substring(q.path.lastIndexOf('/') + 1);
		if (!name.matches("android_cate_bg_\\w+\\.jpg")) throw new Fail(404, "no such image");
		return png(s(category(name.substring(16, name.length() - 4)), "color"), 480, 240);
	}

	private static synchronized Res upload(Req q) {
		Res r = IMAGES.get(q.path.substring(q.path.lastIndexOf('/') + 1).replace(".jpg", ""));
		if (r == null) throw new Fail(404, "no such image");
		return r;
	}
}
