/*
 * Part of the stand-in school server (see SchoolServer): the public feeds. School homepage news
 * with its images and attachments, circulars, portal news, staff list, photos of people, the
 * YouTube playlist (and its thumbnails) and the photo albums.
 */
package stubserver;

import static stubserver.SchoolServer.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class PublicFeeds {
	static final String WWW = "www.school.example";
	private static final Map<String, Object> SCHOOL = data("school.json");

	private PublicFeeds() {
	}

	static void register() {
		route(WWW, "/newsapp.php", PublicFeeds::homepage);
		route(WWW, "/datafiles/image/*", q -> png(s(article(q), "file"), 320, 180));
		route(WWW, "/datafiles/attachment/*", PublicFeeds::attachment);
		route(WWW, "/circulars/rss.php", PublicFeeds::circulars);
		route(WWW, "/circulars/files/*", PublicFeeds::circularFile);
		route("portal.school.example", "/iphone/news/news.php", PublicFeeds::news);
		route("portal.school.example,cl.school.example,forum.school.example", "/auth", PublicFeeds::photo);
		route("m-poll.school.example", "/poller/load_staff_info.php", q -> json(Json.obj("data", list(SCHOOL, "staff"))));
		route("www.googleapis.com", "/youtube/v3/playlistItems", PublicFeeds::playlistItems);
		route("i.ytimg.com,i1.ytimg.com", "/vi/*", PublicFeeds::thumbnail);
		route(WWW, "/photos/albums.php", PublicFeeds::albums);
		route(WWW, "/photos/album.php", PublicFeeds::album);
		route(WWW, "/photos/thumb/*", PublicFeeds::albumThumb);
		route(WWW, "/photos/album/*", PublicFeeds::photoFile);
	}

	/** Homepage items as parallel arrays, newest first. */
	private static Res homepage(Req q) {
		List<Map<String, Object>> items = new ArrayList<>(list(SCHOOL, "homepage"));
		items.sort(Comparator.comparing(SchoolServer::at).reversed());
		Map<String, Object> out = new LinkedHashMap<>();
		for (String k : new String[] { "title", "date", "content", "id", "image", "attachment" }) out.put(k, new ArrayList<>());
		for (Map<String, Object> m : items) {
			add(out, "title", m.get("title"));
			add(out, "date", String.valueOf(unix(at(m))));
			add(out, "content", m.get("content"));
			add(out, "id", m.get("id"));
			add(out, "image", m.get("image"));
			add(out, "attachment", m.get("attachments"));
		}
		return json(out);
	}

	@SuppressWarnings("unchecked")
	private static void add(Map<String, Object> out, String key, Object v) {
		((List<Object>) out.get(key)).add(v);
	}

	/** The article named by /datafiles/kind/ID/NAME, checked to hold that image or attachment. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> article(Req q) {
		String[] p = q.path.split("/", 5);
		Map<String, Object> m = p.length < 5 ? null : find(list(SCHOOL, "homepage"), "id", p[3]);
		String name = p.length < 5 ? "" : java.net.URLDecoder.decode(p[4].replace("+", "%2B"), StandardCharsets.UTF_8);
		boolean has = m != null && (p[2].equals("image") ? name.equals(m.get("image"))
				: m.get("attachments") instanceof List && ((List<Object>) m.get("attachments")).contains(name));
		if (!has) throw new Fail(404, "no such file: " + q.path);
		m = new HashMap<>(m);
		m.put("file", name);
		return m;
	}

	private static Res attachment(Req q) {
		Map<String, Object> m = article(q);
		return file(s(m, "file"), "%PDF-1.1\n% " + s(m, "file") + " for \"" + s(m, "title") + "\"\n%%EOF\n");
	}

	/** Circulars: items a with t, d ("MMMM dd yyyy") and l (a link holding ?url= and the encoded file URL). */
	private static Res circulars(Req q) {
		StringBuilder x = new StringBuilder("<circulars>");
		for (Map<String, Object> m : list(SCHOOL, "circulars")) {
			String url = "http://" + WWW + "/circulars/" + s(m, "file");
			x.append("<a>").append(el("t", m.get("title"))).append(el("d", fmt(at(m), "MMMM dd yyyy")))
					.append(el("l", "http://" + WWW + "/circulars/view.php?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8))).append("</a>");
		}
		return xml(x.append("</circulars>"));
	}

	private static Res circularFile(Req q) {
		String file = java.net.URLDecoder.decode(q.path.substring("/circulars/".length()), StandardCharsets.UTF_8);
		Map<String, Object> m = find(list(SCHOOL, "circulars"), "file", file);
		if (m == null) throw new Fail(404, "no such circular: " + file);
		return file(file, "%PDF-1.1\n% Circular: " + s(m, "title") + " (" + fmt(at(m), "d MMMM yyyy") + ")\n%%EOF\n");
	}

	/** Portal news: items n with title, sub, poptitle, popsub and date (dd/MM/yyyy); a field an item lacks is left out. */
	private static Res news(Req q) {
		StringBuilder x = new StringBuilder("<news>");
		for (Map<String, Object> m : list(SCHOOL, "news")) {
			x.append("<n>");
			for (String k : new String[] { "title", "sub", "poptitle", "popsub" })
				if (m.containsKey(k)) x.append(el(k, m.get(k)));
			x.append(el("date", fmt(at(m), "dd/MM/yyyy"))).append("</n>");
		}
		return xml(x.append("</news>"));
	}

	/** auth?pic=SID: the photo of a known user (teacher or student). */
	private static Res photo(Req q) throws Exception {
		String sid = q.need("pic");
		if (Users.user(sid) == null) throw new Fail(404, "no photo for " + sid);
		return png(sid, 120, 120);
	}

	/** YouTube Data API v3 playlistItems: part (snippet, contentDetails, id), maxResults (0-50, default 5), playlistId, key. */
	private static Res playlistItems(Req q) {
		Set<String> parts = new HashSet<>(Arrays.asList(q.need("part").split(",")));
		// Only the key's presence is checked; the real YouTube Data API rejects a key it does not
		// know.
		q.need("key");
		if (!q.need("playlistId").equals(s(SCHOOL, "playlist"))) throw new Fail(404, "playlistNotFound");
		int max = q.p("maxResults") == null ? 5 : Math.max(0, Math.min(50, Integer.parseInt(q.p("maxResults"))));
		List<Map<String, Object>> videos = new ArrayList<>(list(SCHOOL, "videos"));
		videos.sort(Comparator.comparing(SchoolServer::at).reversed());
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> v : videos.subList(0, Math.min(max, videos.size()))) {
			String id = s(v, "id"), published = DateTimeFormatter.ISO_INSTANT.format(at(v).atZone(ZoneId.systemDefault()));
			Map<String, Object> item = new LinkedHashMap<>();
			// Only the snippet part fills an item. Asking for id or contentDetails adds nothing
			// here. The real API always gives each item its id, and with contentDetails adds a
			// videoId.
			if (parts.contains("snippet")) {
				Map<String, Object> thumbs = new LinkedHashMap<>();
				String[][] sizes = { { "default", "120", "90" }, { "medium", "320", "180" }, { "high", "480", "360" }, { "standard", "640", "480" } };
				// A video's "thumbs" names its largest size, as YouTube gives no larger one for a small upload.
				for (String[] sz : sizes)
					if (thumbs.isEmpty() || !thumbs.containsKey(s(v, "thumbs"))) thumbs.put(sz[0], Json.obj("url", "https://i.ytimg.com/vi/" + id + "/" + sz[0] + ".jpg", "width", Long.valueOf(sz[1]), "height", Long.valueOf(sz[2])));
				item.put("snippet", Json.obj("publishedAt", published, "title", v.get("title"), "thumbnails", thumbs,
						"resourceId", Json.obj("kind", "youtube#video", "videoId", id)));
			}
			items.add(item);
		}
		// The answer holds only items. The real API also gives kind, etag and pageInfo, plus
		// nextPageToken when more results remain. A caller that pages through a longer playlist
		// here gets no token.
		return json(Json.obj("items", items));
	}

	/** /vi/ID/NAME.jpg for a video of the playlist or of the remedial list. */
	private static Res thumbnail(Req q) throws Exception {
		String id = q.path.split("/")[2];
		Map<String, Object> v = find(list(SCHOOL, "videos"), "id", id);
		if (v == null && !Menus.isRemedialVideo(id)) throw new Fail(404, "no such video: " + id);
		return png(v == null ? id : s(v, "color"), 320, 180);
	}

	// ---- photo albums ----

	private static Map<String, Object> albumOf(String id) {
		Map<String, Object> a = find(list(SCHOOL, "albums"), "id", id);
		if (a == null) throw new Fail(404, "no such album: " + id);
		return a;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> photos(Map<String, Object> a) {
		return (List<Object>) a.get("photos");
	}

	private static Res albums(Req q) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : list(SCHOOL, "albums"))
			out.add(Json.obj("id", a.get("id"), "title", a.get("title"), "date", Long.valueOf(unix(at(a))), "count", Long.valueOf(photos(a).size()),
					"thumbnail", "http://" + WWW + "/photos/thumb/" + a.get("id") + ".png"));
		return json(Json.obj("data", out));
	}

	private static Res album(Req q) {
		Map<String, Object> a = albumOf(q.need("id"));
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < photos(a).size(); i++)
			out.add(Json.obj("url", "http://" + WWW + "/photos/album/" + a.get("id") + "/" + i + ".png"));
		return json(Json.obj("id", a.get("id"), "title", a.get("title"), "data", out));
	}

	/** An album's thumbnail; one album's ("thumb": "redirect") answers with a redirect to its first photo. */
	private static Res albumThumb(Req q) throws Exception {
		Map<String, Object> a = albumOf(q.path.substring("/photos/thumb/".length()).replace(".png", ""));
		if (photos(a).isEmpty()) throw new Fail(404, "empty album");
		if ("redirect".equals(a.get("thumb"))) return redirect("http://" + WWW + "/photos/album/" + a.get("id") + "/0.png");
		return png(String.valueOf(photos(a).get(0)), 320, 180);
	}

	private static Res photoFile(Req q) throws Exception {
		String[] p = q.path.split("/");
		List<Object> ph = photos(albumOf(p.length > 4 ? p[3] : ""));
		int i = Integer.parseInt(p[4].replace(".png", ""));
		if (i < 0 || i >= ph.size()) throw new Fail(404, "no such photo");
		return png(String.valueOf(ph.get(i)), 640, 480);
	}
}
